package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * A message of a chat: text sent by a user, or a notification of the chat itself. Its status runs
 * Created, Uploaded, Delivered, Read; its type ("sent", "received" or "notification") is seen from
 * the current user.
 */
public class ChatMessage extends BaseCmoreEntity {
    private static final String TAG = "ChatMessage";

    private Long mRootId;
    private Long mRootServerId;
    private long mUserServerId;
    private String mDisplayName;
    private String mText;
    private String mTimestamp;
    private boolean mNotification;
    private String mStatus;
    private String mType;

    public ChatMessage() {
    }

    /**
     * A message the current user writes now, in the chat with the given server and local ids.
     */
    public ChatMessage(String text, Long chatServerId, Long chatLocalId, Long userServerId) {
        mText = text;
        mRootServerId = chatServerId;
        mRootId = chatLocalId;
        mUserServerId = userServerId;
        mDisplayName = "";
        mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
        mStatus = "Created";
        mType = "sent";
    }

    /**
     * Local id of the chat.
     */
    public Long getRootId() {
        return mRootId;
    }

    public void setRootId(Long rootId) {
        mRootId = rootId;
    }

    public Long getRootServerId() {
        return mRootServerId;
    }

    public void setRootServerId(Long rootServerId) {
        mRootServerId = rootServerId;
    }

    /**
     * Primitive, so that comparing it with == or != to a Long compares the values.
     */
    public long getUserServerId() {
        return mUserServerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getText() {
        return mText;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public boolean isNotification() {
        return mNotification;
    }

    public void updateType(Long myUserServerId) {
        if (mNotification)
            mType = "notification";
        else if (mUserServerId == myUserServerId)
            mType = "sent";
        else
            mType = "received";
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("Id", getRootId());
        values.put("userGroupId", getRootServerId());
        values.put("userId", getUserServerId());
        values.put("displayName", getDisplayName());
        values.put("text", getText());
        values.put("timestamp", getTimestamp());
        values.put("notification", isNotification());
        values.put("status", getStatus());
        values.put("type", mType);

        return values;
    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        mRootId = cursor.getLong(3);
        mRootServerId = cursor.getLong(4);
        mUserServerId = cursor.getLong(5);
        mDisplayName = cursor.getString(6);
        mText = cursor.getString(7);
        mTimestamp = cursor.getString(8);
        mNotification = cursor.getInt(9) != 0;
        mStatus = cursor.getString(10);
        mType = cursor.getString(11);
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            if (mServerId != null && mServerId != 0)
                json.put("id", mServerId);
            json.put("userGroupId", mRootServerId);
            json.put("userId", mUserServerId);
            json.put("text", mText);
            json.put("status", mStatus);
        } catch (Exception ex) {
            Log.i(TAG, "Error converting ChatMessage to JSONObject" + ex.toString());
        }
        return json;
    }

    /**
     * Reads a message of the chat API. A missing timestamp becomes now, and a missing status
     * "Uploaded", the state of a message that reached the server.
     */
    @Override
    public void loadJson(JSONObject json) {
        try {
            mServerId = json.isNull("id") ? null : json.getLong("id");
            mRootServerId = json.isNull("userGroupId") ? null : json.getLong("userGroupId");
            mUserServerId = json.isNull("userId") ? 0 : json.getLong("userId");
            mDisplayName = json.isNull("displayName") ? null : json.getString("displayName");
            mText = json.isNull("text") ? null : json.getString("text");
            mTimestamp = Chat.toLocalDate(json.isNull("timestamp") ? null : json.getString("timestamp"));
            if (mTimestamp == null)
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
            mNotification = !json.isNull("notification") && json.getBoolean("notification");
            mStatus = json.isNull("status") ? "Uploaded" : json.getString("status");
        } catch (Exception ex) {
            Log.e(TAG, "Error parsing ChatMessage JSON. " + ex.toString());
        }
    }
}
