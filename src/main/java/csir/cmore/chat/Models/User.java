/*
 * Holds one chat user's server id, full name, last activity, affiliation and icon path, all set
 * only by the constructors and read through getters; the two-argument and empty constructors leave
 * the remaining fields null.
 */
package csir.cmore.chat.Models;

public class User {
    private Long userId;
    private String fullname;
    private String lastactivity;
    private String affiliation;
    private String iconPath;

    public User(Long uId, String fname, String lactivity, String aff, String icon) {
        this.userId = uId;
        this.fullname = fname;
        this.lastactivity = lactivity;
        this.affiliation = aff;
        this.iconPath = icon;
    }

    public User(Long uId, String fname) {
        this.userId = uId;
        this.fullname = fname;
    }

    /**
     * Leaves every field null; UserList.remove starts with such an instance as its no-match
     * placeholder.
     */
    public User() {}

    public Long getUserId() {
        return userId;
    }

    public String getFullname() {
        return fullname;
    }

    public String getLastactivity() {
        return lastactivity;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public String getIconPath() {
        return iconPath;
    }
}
