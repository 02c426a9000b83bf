/*
 * Holds a message's issue classification (type, category, priority) with its local and server
 * message ids. It is persisted through fixed cursor positions and ContentValues keys, filled from
 * server JSON, and looked up by local message id through the issue message content provider. Both
 * setServerMessageId and loadJson copy the server message id into the inherited server id, so the
 * two stay equal.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import csir.cmore.lib.providers.IssueMessageContract;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueMessage extends BaseCmoreEntity {
    private Long mMessageId;
    private Long mServerMessageId;
    private String mIssueType;
    private String mIssueCategory;
    private String mIssuePriority;

    @SuppressWarnings("unused")
    public Long getMessageId() {
        return mMessageId;
    }

    @SuppressWarnings("unused")
    public Long getServerMessageId() {
        return mServerMessageId;
    }

    @SuppressWarnings("unused")
    public String getIssueType() {
        return mIssueType;
    }

    @SuppressWarnings("unused")
    public String getIssueCategory() {
        return mIssueCategory;
    }

    @SuppressWarnings("unused")
    public String getIssuePriority() {
        return mIssuePriority;
    }
    @SuppressWarnings("unused")
    public void setMessageId(Long messageId) {
        mMessageId = messageId;
    }

    @SuppressWarnings("unused")
    public void setServerMessageId(Long serverMessageId) {
        // Also sets the inherited server id so it keeps matching the server message id.
        mServerMessageId = serverMessageId;
        mServerId = serverMessageId;
    }

    @SuppressWarnings("unused")
    public void setIssueType(String issueType) {
        mIssueType = issueType;
    }

    @SuppressWarnings("unused")
    public void setIssueCategory(String issueCategory) {
        mIssueCategory = issueCategory;
    }

    @SuppressWarnings("unused")
    public void setIssuePriority(String issuePriority) {
        mIssuePriority = issuePriority;
    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        // Positions 3 to 7 must follow the column order of the provider's PROJECTION.
        mMessageId = cursor.getLong(3);
        mServerMessageId = cursor.getLong(4);
        mIssueType = cursor.getString(5);
        mIssueCategory = cursor.getString(6);
        mIssuePriority = cursor.getString(7);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("messageId", getMessageId());
        values.put("serverMessageId", getServerMessageId());
        values.put("issueType", getIssueType());
        values.put("issueCategory", getIssueCategory());
        values.put("issuePriority", getIssuePriority());
        return values;
    }

    @Override
    public JSONObject toJSONObject() {
        // Issue messages send no fields upstream; callers get an empty object.
        return new JSONObject();
    }

    @Override
    public void loadJson(JSONObject json) throws JSONException {
        // Absent or null keys become null; messageId fills both server id fields, while the local
        // message id is left untouched.
        mIssueType = !json.isNull("issueType") ? json.getString("issueType") : null;
        mIssueCategory = !json.isNull("issueCategory") ? json.getString("issueCategory") : null;
        mIssuePriority = !json.isNull("issuePriority") ? json.getString("issuePriority") : null;
        mServerMessageId = !json.isNull("messageId") ? json.getLong("messageId") : null;
        mServerId = mServerMessageId;
    }

    /**
     * Returns the first row whose local messageId column matches, or null when none does;
     * messageId must be non-null because toString turns it into the query argument.
     */
    public static IssueMessage findByMessageId(Context context, Long messageId) {

        IssueMessage issueMessage = new IssueMessage();
        final String SELECTION = "messageId = ?";

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(
                IssueMessageContract.ISSUE_MESSAGE_CONTRACT.CONTENT_URI,
                IssueMessageContract.ISSUE_MESSAGE_CONTRACT.PROJECTION,
                SELECTION,
                new String[]{messageId.toString()},
                null
        );
        try {
            // A null cursor loads nothing and leads to a null result; the finally block closes the
            // cursor even if loadEntity throws.
            if (c != null) {
                if (c.moveToNext()) {
                    issueMessage.loadEntity(c);
                }
            }
        } finally {
            if (c != null)
                c.close();
        }

        // An id is present only if a row was loaded, so a null id means no match.
        return issueMessage.getId() != null ? issueMessage : null;

    }

}
