package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member of a chat: the user's server id, the chat's local and server ids and the server id of
 * the last message the member has read.
 */
public class ChatUser extends BaseCmoreEntity {
    private static final String TAG = "ChatUser";

    private long mUserServerId;
    private Long mUserGroupId;
    private Long mUserGroupServerId;
    private Long mLastReadMsgServerId;
    private String mFullName;
    private String mLastActivity;

    /**
     * Primitive, so that comparing it with == or != to a Long compares the values.
     */
    public long getUserServerId() {
        return mUserServerId;
    }

    /**
     * Local id of the chat.
     */
    public Long getUserGroupId() {
        return mUserGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        mUserGroupId = userGroupId;
    }

    public Long getUserGroupServerId() {
        return mUserGroupServerId;
    }

    public void setUserGroupServerId(Long userGroupServerId) {
        mUserGroupServerId = userGroupServerId;
    }

    public Long getLastReadMsgServerId() {
        return mLastReadMsgServerId;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("userId", getUserServerId());
        values.put("userGroupId", getUserGroupId());
        values.put("serverUserGroupId", getUserGroupServerId());
        values.put("lastChatMessageId", getLastReadMsgServerId());
        values.put("fullName", mFullName);
        values.put("lastActivity", mLastActivity);

        return values;
    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        mUserServerId = cursor.getLong(3);
        mUserGroupId = cursor.getLong(4);
        mUserGroupServerId = cursor.getLong(5);
        mLastReadMsgServerId = cursor.getLong(6);
        mFullName = cursor.getString(7);
        mLastActivity = cursor.getString(8);
    }

    /**
     * Reads an entry of a chat's "users" array.
     */
    @Override
    public void loadJson(JSONObject json) throws JSONException {
        mUserServerId = json.getLong("userId");
        mLastReadMsgServerId = json.isNull("lastChatMessageId") ? null : json.getLong("lastChatMessageId");
        mFullName = json.isNull("fullName") ? null : json.getString("fullName");
        mLastActivity = Chat.toLocalDate(json.isNull("lastActivity") ? null : json.getString("lastActivity"));
    }
}
