package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import csir.cmore.lib.providers.TagShortContract;

import org.json.JSONObject;

/**
 * Quick tag of a share group, shown on the widget: a tag and its parent tag (0 for a top-level
 * one), each with its local and server id.
 */
public class TagShort extends BaseCmoreEntity {
    private Long mTagId;
    private Long mServerTagId;
    private Long mServerGroupId;
    private Long mParentTagId;
    private Long mServerParentTagId;

    private final static String TAG = "TagShort";

    public Long getTagId() {
        return mTagId;
    }

    public void setTagId(Long tagId) {
        mTagId = tagId;
    }

    public Long getServerTagId() {
        return mServerTagId;
    }

    public void setServerTagId(Long serverTagId) {
        mServerTagId = serverTagId;
    }

    public Long getParentTagId() {
        return mParentTagId;
    }

    public void setParentTagId(Long parentTagId) {
        mParentTagId = parentTagId;
    }

    public Long getServerParentTagId() {
        return mServerParentTagId;
    }

    public void setServerParentTagId(Long serverParentTagId) {
        mServerParentTagId = serverParentTagId;
    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        // NULL reads as 0, so a top-level tag short has server parent id 0.
        mTagId = cursor.getLong(TagShortContract.NUM_TAGID);
        mServerTagId = cursor.getLong(TagShortContract.NUM_SERVERTAGID);
        mServerGroupId = cursor.getLong(TagShortContract.NUM_SERVERGROUPID);
        mParentTagId = cursor.getLong(TagShortContract.NUM_PARENTTAGID);
        mServerParentTagId = cursor.getLong(TagShortContract.NUM_SERVERPARENTTAGID);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put(TagShortContract.COLUMN_TAGID, mTagId);
        values.put(TagShortContract.COLUMN_SERVERTAGID, mServerTagId);
        values.put(TagShortContract.COLUMN_SERVERGROUPID, mServerGroupId);
        values.put(TagShortContract.COLUMN_PARENTTAGID, mParentTagId);
        values.put(TagShortContract.COLUMN_SERVERPARENTTAGID, mServerParentTagId);

        return values;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            if (mServerId != null && mServerId > 0)
                json.put("id", mServerId);
            if (mServerTagId != null && mServerTagId > 0)
                json.put("tagId", mServerTagId);
            if (mServerGroupId != null && mServerGroupId > 0)
                json.put("groupId", mServerGroupId);
            if (mServerParentTagId != null && mServerParentTagId > 0)
                json.put("parentTagId", mServerParentTagId);
        } catch (Exception ex) {
            Log.i(TAG, "Error converting to JSONObject" + ex.toString());
        }
        return json;
    }

    @Override
    public void loadJson(JSONObject json) {
        try {
            mServerId = !json.isNull("id") ? json.getLong("id") : null;
            mServerTagId = !json.isNull("tagId") ? json.getLong("tagId") : null;
            mServerGroupId = !json.isNull("groupId") ? json.getLong("groupId") : null;
            mServerParentTagId = !json.isNull("parentTagId") ? json.getLong("parentTagId") : null;
        } catch (Exception ex) {
            Log.e(TAG, "Error parsing TagShort JSON. " + ex.toString());
        }
    }
}
