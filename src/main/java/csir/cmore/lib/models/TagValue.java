/*
 * Models the value a message tag holds for one tag field, with local and server ids for both the
 * field and the message tag. It is read from a provider row by loadEntity, written back through
 * getContentValues, and exchanged with the server through toJSONObject and loadJson. The edited
 * flag records whether setValue was called since construction; the load methods do not change it.
 * getTagValue reads a stored value straight from the provider without building an entity.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.TagValueContract;

import java.io.Serializable;

import org.json.JSONObject;

public class TagValue extends BaseCmoreEntity implements Serializable {

    private final static String TAG = "TagValue";

    private Long mTagFieldId;
    private Long mServerTagFieldId;
    private Long mMessageTagId;
    private Long mServerMessageTagId;
    private String mValue;
    /**
     * True only after setValue, so callers can tell user changes from values loaded by loadEntity
     * or loadJson.
     */
    private boolean edited;

    public TagValue() {
        edited = false;
    }


    public Long getTagFieldId() {
        return mTagFieldId;
    }

    public Long getServerTagFieldId() {
        return mServerTagFieldId;
    }

    public Long getMessageTagId() {
        return mMessageTagId;
    }

    public Long getServerMessageTagId() {
        return mServerMessageTagId;
    }

    public String getValue() {
        return mValue;
    }

    public boolean isEdited() {
        return edited;
    }


    public void setTagFieldId(Long value) {
        mTagFieldId = value;
    }

    public void setMessageTagId(Long value) {
        mMessageTagId = value;
    }

    /**
     * Marks the value edited even when the new value equals the old one or is null.
     */
    public void setValue(String value) {
        this.edited = true;
        mValue = value;
    }

    public void setServerTagFieldId(Long value) {
        mServerTagFieldId = value;
    }

    public void setServerMessageTagId(Long value) {
        mServerMessageTagId = value;
    }

    public void loadEntity(Cursor c) {

        // Assigns mValue directly rather than through setValue, so loading a row leaves edited
        // false.
        super.loadEntity(c);
        mTagFieldId = c.getLong(3);
        mServerTagFieldId = c.getLong(4);
        mMessageTagId = c.getLong(5);
        mServerMessageTagId = c.getLong(6);
        mValue = c.getString(7);

    }

    public ContentValues getContentValues() {

        ContentValues values = super.getContentValues();
        values.put("tagFieldId", getTagFieldId());
        values.put("serverTagFieldId", getServerTagFieldId());
        values.put("messageTagId", getMessageTagId());
        values.put("serverMessageTagId", getServerMessageTagId());
        // A null value is stored as a SQL NULL in the value column.
        values.put("value", getValue());
        return values;
    }

    /**
     * An empty or null value is left out, as are server ids that are missing or not positive, so
     * the payload can hold only an id.
     */
    public JSONObject toJSONObject() {

        JSONObject object = new JSONObject();

        try {
            if (mServerId != null && mServerId > 0) {
                object.put("id", mServerId);
            }

            if (mServerTagFieldId != null && mServerTagFieldId > 0) {
                object.put("tagMetaFieldId", mServerTagFieldId);
            }

            if (mServerMessageTagId != null && mServerMessageTagId > 0) {
                object.put("messageTagId", mServerMessageTagId);
            }

            if (!TextUtils.isEmpty(mValue)) {
                object.put("value", mValue);
            }
        } catch (Exception ex) {
            Log.i(TAG,"Error converting to JSONObject "+ex.toString());
        }
        return object;
    }

    public void loadJson(JSONObject json) {
        try {
            // Values from JSON bypass setValue and do not set edited. A failure on one key leaves
            // it and the later keys unchanged.
            mServerId = !json.isNull("id") ? json.getLong("id") : null;
            mServerTagFieldId = !json.isNull("tagMetaFieldId") ? json.getLong("tagMetaFieldId") : null;
            mServerMessageTagId = !json.isNull("messageTagId") ? json.getLong("messageTagId") : null;
            mValue = !json.isNull("value") ? json.getString("value") : null;
        } catch (Exception ex) {
            Log.e(TAG, "Error"+ex.getStackTrace().toString());
        }
    }

    /**
     * Returns the most recent value for the specified tag field ID
     * @param context application context
     * @param tagFieldId ID of tag field content for which should be retrieved
     * @param messageTagId ID of message tag for which to retrieve value
     */
    public static String getTagValue(Context context, Long tagFieldId, Long messageTagId) {
        // Returned when no row matches, so callers get "" rather than null for a field with no
        // stored value.
        String tagValue = "";

        String[] projection = {"_id", "value"};
        String selection = "tagFieldId = ? AND messageTagId = ?";
        // Both ids must be non-null, or toString fails before the query runs.
        String[] selectionArgs = {tagFieldId.toString(), messageTagId.toString()};

        ContentResolver cr = context.getContentResolver();
        // Sorting by _id descending puts the newest row first, and only that row's value is read.
        // Index 1 is "value" in the projection above.
        Cursor c = cr.query(TagValueContract.TAG_VALUE_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, "_id DESC");
        try {
            if (c.moveToNext()) {
                tagValue = c.getString(1);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return tagValue;
    }

}
