/*
 * Links a tag to a message, keeping local and server ids for both sides, and reads the tag's field
 * definitions and this link's stored values through two content providers. Local ids drive the
 * queries: getTagFields filters on the local tag id, getTagValues on this row's own id. Server ids
 * are what toJSONObject sends and loadJson fills, with the link's own server id held in the
 * inherited field.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagValueContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageTag extends BaseCmoreEntity {
    private Long mTagId;
    private Long mServerTagId;
    private Long mMessageId;
    private Long mServerMessageId;
    private String mTagName;

    private final static String TAG = "MessageTag";

    @SuppressWarnings("unused")
    public Long getTagId() {
        return mTagId;
    }

    @SuppressWarnings("unused")
    public Long getServerTagId() {
        return mServerTagId;
    }

    @SuppressWarnings("unused")
    public Long getMessageId() {
        return mMessageId;
    }

    @SuppressWarnings("unused")
    public Long getServerMessageId() {
        return mServerMessageId;
    }

    @SuppressWarnings("unused")
    public String getTagName() {
        return mTagName;
    }

    @SuppressWarnings("unused")
    public void setTagId(Long tagId) {
        this.mTagId = tagId;
    }

    @SuppressWarnings("unused")
    public void setServerTagId(Long serverTagId) {
        this.mServerTagId = serverTagId;
    }

    @SuppressWarnings("unused")
    public void setMessageId(Long messageId) {
        this.mMessageId = messageId;
    }

    @SuppressWarnings("unused")
    public void setServerMessageId(Long serverMessageId) {
        this.mServerMessageId = serverMessageId;
    }

    @SuppressWarnings("unused")
    public List<TagField> getTagFields(Context context) {

        List<TagField> tagFields = new ArrayList<>();

        final String SELECTION = "tagId = ?";
        // Requires a loaded local tag id; a null mTagId throws here before any query runs.
        String[] selectionArgs = {mTagId.toString()};

        ContentResolver cr = context.getContentResolver();
        // Fields come back in ascending sortOrder, one TagField per row.
        Cursor c = cr.query(
                TagFieldContract.TAG_FIELD_CONTRACT.CONTENT_URI,
                TagFieldContract.TAG_FIELD_CONTRACT.PROJECTION,
                SELECTION,
                selectionArgs,
                "sortOrder ASC"
        );
        try {
            while (c.moveToNext()) {
                TagField tagField = new TagField();
                tagField.loadEntity(c);
                tagFields.add(tagField);
            }
        } finally {
            if (c != null)
                c.close();
        }

        return tagFields;
    }

    public List<TagValue> getTagValues(Context context) {

        List<TagValue> tagValues = new ArrayList<>();

        // Keyed by this entity's local row id, not its server id; rows whose value is NULL are
        // filtered out in SQL, so a link with no stored values returns an empty list.
        final String SELECTION = "messageTagId = ? AND value IS NOT NULL";
        String[] selectionArgs = {mId.toString()};

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(
                TagValueContract.TAG_VALUE_CONTRACT.CONTENT_URI,
                TagValueContract.TAG_VALUE_CONTRACT.PROJECTION,
                SELECTION,
                selectionArgs,
                "_id ASC"
        );
        try {
            // Each row loads into a new TagValue, in ascending _id order.
            while (c.moveToNext()) {
                TagValue tagValue = new TagValue();
                tagValue.loadEntity(c);
                tagValues.add(tagValue);
            }
        } finally {
            if (c != null)
                c.close();
        }

        return tagValues;
    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        // Positions 3 to 7 must follow the column order of the provider's PROJECTION.
        mTagId = cursor.getLong(3);
        mServerTagId = cursor.getLong(4);
        mMessageId = cursor.getLong(5);
        mServerMessageId = cursor.getLong(6);
        mTagName = cursor.getString(7);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("tagId", getTagId());
        values.put("serverTagId", getServerTagId());
        values.put("messageId", getMessageId());
        values.put("serverMessageId", getServerMessageId());

        return values;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Each server id is sent only when positive, so null, zero or negative ids are omitted
            // instead of sent.
            if (mServerId != null && mServerId > 0)
                json.put("messageTagId", mServerId);
            if (mServerTagId != null && mServerTagId > 0)
                json.put("tagId", mServerTagId);
            if (mServerMessageId != null && mServerMessageId > 0)
                json.put("messageId", mServerMessageId);
        } catch (Exception ex) {
            Log.i(TAG, "Error converting to JSONObject" + ex.toString());
        }
        return json;
    }

    @Override
    public void loadJson(JSONObject json) {
        try {
            // Incoming JSON names the link's own id plain id, whereas the outgoing form calls it
            // messageTagId.
            mServerId = !json.isNull("id") ? json.getLong("id") : null;
            mServerTagId = !json.isNull("tagId") ? json.getLong("tagId") : null;
            mServerMessageId = !json.isNull("messageId") ? json.getLong("messageId") : null;
        } catch (Exception ex) {
            // A parse error is logged, and fields assigned before it keep their new values.
            Log.e(TAG, "Error" + ex.getStackTrace().toString());
        }
    }
}
