/*
 * Wraps one user record sent by the server as an immutable object. The static valueOf reads it
 * from a JSONObject and fills in defaults for optional fields. If parsing fails it returns null
 * instead of throwing.
 */
package csir.cmore.sync.authenticator;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a wrapper around the json describing a user returned from the server
 */
public class AccountUser {
    private static final String TAG = "AccountUser";

    public Long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Long getTargetId() {
        return targetId;
    }

    public String getTargetType() {
        return targetType;
    }

    /**
     * All fields are final and set only by the constructor, so an instance never changes after it
     * is built.
     */
    private final Long userId;
    private final String username;
    private final String firstName;
    private final String lastName;
    private final Long targetId;
    private final String targetType;

    public AccountUser(Long userId, String username, String first, String last, Long id, String type) {
        this.userId = userId;
        this.username = username;
        this.firstName = first;
        this.lastName = last;
        this.targetId = id;
        this.targetType = type;
    }

    /**
     * The caller must check for null: any missing id or badly typed value ends up in the catch
     * block, and au is still null there.
     */
    public static AccountUser valueOf(JSONObject jsonObject) {
        Long userId;
        String username;
        String firstName;
        String lastName;
        Long targetId;
        String targetType;

        AccountUser au = null;
        try {
            // isNull is true both for an absent key and for a JSON null, so either case throws and
            // makes valueOf return null.
            userId = !jsonObject.isNull("id") ? jsonObject.getLong("id") : null;
            if (userId == null)
                throw new JSONException("JSON properties missing required 'userId' field");

            // username stays null when absent, while the name fields fall back to "".
            username = !jsonObject.isNull("username") ? jsonObject.getString("username") : null;
            firstName = !jsonObject.isNull("firstName") ? jsonObject.getString("firstName") : "";
            lastName = !jsonObject.isNull("lastName") ? jsonObject.getString("lastName") : "";

            // A missing targetId becomes 0L and a missing targetType becomes "", so these getters
            // never return null for a parsed object.
            targetId = !jsonObject.isNull("targetId") ? jsonObject.getLong("targetId") : 0L;
            targetType = !jsonObject.isNull("targetType") ? jsonObject.getString("targetType") : "";
            au = new AccountUser(userId, username, firstName, lastName, targetId, targetType);
        } catch (Exception e) {
            Log.i(TAG, "Error parsing AccountUser JSON object: " + e.toString());
        }
        return au;
    }
}
