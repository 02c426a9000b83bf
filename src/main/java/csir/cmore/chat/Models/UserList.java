/*
 * Keeps users in add order and finds them by server id with linear scans; positions for get and
 * the names from values follow that same order.
 */
package csir.cmore.chat.Models;

import java.util.ArrayList;

public class UserList {

    private ArrayList<User> users;

    public UserList() {
        users = new ArrayList<>();
    }

    /**
     * The loop has no break, so the last user with the id wins. With no match the placeholder was
     * never added, and since User does not override equals, remove finds nothing to drop.
     */
    public void remove(Long uId) {
        User rm = new User();
        for (User m: users) {
            if (m.getUserId().equals(uId)) {
                rm = m;
            }
        }
        users.remove(rm);
    }

    public ArrayList<String> values() {
        ArrayList<String> names = new ArrayList<>();
        for (User m: users) {
            names.add(m.getFullname());
        }
        return names;
    }

    public int size() {
        return users.size();
    }

    public User get(int pos) {
        return users.get(pos);
    }

    public void add(User m) {
        users.add(m);
    }

    /**
     * Returns the first match's name, or null when no user has the id.
     */
    public String getFullName(Long uId) {
        for (User m: users) {
            if (m.getUserId().equals(uId)) {
                return m.getFullname();
            }
        }
        return null;
    }
}
