package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A workflow step taken on an incident. messageId is the incident's local id, serverMessageId
 * its server id, and stepId the Step's server id. Saving one sets the incident's current state
 * (MessageStepContentProvider).
 */
public class MessageStep extends BaseCmoreEntity {
    private static final String TAG = "MessageStep";

    private Long mMessageId;
    private Long mServerMessageId;
    private Long mStepId;
    private String mTimestamp;
    private String mComment;
    private Long mUserId;
    private Long mAssignedUserId;

    public Long getMessageId() {
        return mMessageId;
    }

    public void setMessageId(Long messageId) {
        mMessageId = messageId;
    }

    public Long getServerMessageId() {
        return mServerMessageId;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("messageId", mMessageId);
        values.put("serverMessageId", mServerMessageId);
        values.put("stepId", mStepId);
        values.put("timestamp", mTimestamp);
        values.put("comment", mComment);
        values.put("userId", mUserId);
        values.put("assignedUserId", mAssignedUserId);

        return values;
    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        mMessageId = cursor.isNull(3) ? null : cursor.getLong(3);
        mServerMessageId = cursor.isNull(4) ? null : cursor.getLong(4);
        mStepId = cursor.isNull(5) ? null : cursor.getLong(5);
        mTimestamp = cursor.getString(6);
        mComment = cursor.getString(7);
        mUserId = cursor.isNull(8) ? null : cursor.getLong(8);
        mAssignedUserId = cursor.isNull(9) ? null : cursor.getLong(9);
    }

    /**
     * messageId in the JSON is the incident's server id; the local one is found on saving
     * (MessageStepProcessor.updateLocalReferences).
     */
    @Override
    public void loadJson(JSONObject json) {
        try {
            mServerId = json.isNull("id") ? null : json.getLong("id");
            // Caught below and only logged, as in Step.
            if (mServerId == null)
                throw new JSONException("JSON message step missing required 'id' field");

            mServerMessageId = json.isNull("messageId") ? null : json.getLong("messageId");
            mStepId = json.isNull("stepId") ? null : json.getLong("stepId");
            mTimestamp = json.isNull("timestamp") ? null : json.getString("timestamp");
            mComment = json.isNull("comment") ? null : json.getString("comment");
            mUserId = json.isNull("userId") ? null : json.getLong("userId");
            mAssignedUserId = json.isNull("assignedUserId") ? null : json.getLong("assignedUserId");
        } catch (Exception ex) {
            Log.e(TAG, "Error parsing MessageStep JSON. " + ex.toString());
        }
    }
}
