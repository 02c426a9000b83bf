/*
 * Models one option of a lookup-type tag field, stored in the provider and exchanged with the
 * server as JSON. Options form a tree. A root option has no parent server lookup id. A child's
 * mServerLookupId holds its parent's server id, written as "parentTagFieldLookupId" in JSON.
 * getLookups(Context) walks one level down that tree by querying for options whose parent is this
 * one. The cursor, ContentValues and JSON paths each map the same fields under different column
 * and key names.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.TagFieldLookupContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TagFieldLookup extends BaseCmoreEntity implements Serializable {

    private final static String TAG = "TagFieldLookup";

    private Long mTagFieldId;
    private Long mServerTagFieldId;
    private Integer mOrder;
    private String mValue;
    private Long mLookupId;
    private Long mServerLookupId;
    private String mPicUrl;
    private Long mIconId;

    /**
     * Child options, cached after the first getLookups(Context) call.
     */
    private java.util.List<TagFieldLookup> mLookups;

    public String getPicUrl() {
        return mPicUrl;
    }
    public void setPicUrl(String picUrl) {
        mPicUrl = picUrl;
    }

    public Long getIconId() {
        return mIconId;
    }

    public Long getTagFieldId() {
        return mTagFieldId;
    }

    public Long getServerTagFieldId() {
        return mServerTagFieldId;
    }

    public Integer getOrder() {
        return mOrder;
    }

    public String getValue() {
        return mValue;
    }

    public Long getLookupId() {
        return mLookupId;
    }

    public Long getServerLookupId() {
        return mServerLookupId;
    }


    /**
     * Returns the direct children of this option, ordered by sortOrder, querying only on the first
     * call. This option's server id must be non-null.
     */
    public List<TagFieldLookup> getLookups(Context context) {
        if (mLookups == null) {
            // An option with no children caches an empty list, so leaf nodes are not queried
            // again.
            mLookups = new ArrayList<TagFieldLookup>();

            String[] projection = TagFieldLookupContract.TAG_FIELD_LOOKUP_CONTRACT.PROJECTION;
            // Children are found by their parent's server id, not the local id, so options that
            // have not been synced have no children here.
            String selection = "serverLookupId = ?";
            String[] selectionArgs = {getServerId().toString()};

            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(TagFieldLookupContract.TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, "sortOrder ASC");
            try {
                while (c.moveToNext()) {
                    TagFieldLookup tfl = new TagFieldLookup();
                    tfl.loadEntity(c);
                    mLookups.add(tfl);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return mLookups;
    }

    public void setTagFieldId(Long value) {
        mTagFieldId = value;
    }

    public void setServerTagFieldId(Long value) {
        mServerTagFieldId = value;
    }



    public void setOrder(Integer value) {
        mOrder = value;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public void setLookupId(Long value) {
        mLookupId = value;
    }

    public void setServerLookupId(Long value) {
        mServerLookupId = value;
    }


    public void loadEntity(Cursor c) {
        super.loadEntity(c);
        mTagFieldId = c.getLong(3);
        mServerTagFieldId = c.getLong(4);
        // The order is read as an int into an Integer, unlike the Long ids around it.
        mOrder = c.getInt(5);
        mValue = c.getString(6);
        mLookupId = c.getLong(7);
        mServerLookupId = c.getLong(8);
        mPicUrl = c.getString(9);
        mIconId = c.getLong(10);
    }

    /**
     * Creates a new ContentValues object for this entity
     */
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("tagFieldId", getTagFieldId());
        values.put("serverTagFieldId", getServerTagFieldId());
        // The order is stored in the sortOrder column, which getLookups and TagField.getLookups
        // sort by.
        values.put("sortOrder", getOrder());
        values.put("value", getValue());
        values.put("lookupId", getLookupId());
        values.put("serverLookupId", getServerLookupId());
        values.put("picUrl", getPicUrl());
        values.put("iconId", getIconId());
        return values;
    }

    /**
     * Sends the server id, field id and parent id only when positive, while order is sent whenever
     * it is non-null, including 0. Local ids, picUrl and iconId are not sent.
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

            if (mOrder != null) {
                object.put("order", mOrder);
            }

            if (!TextUtils.isEmpty(mValue)) {
                object.put("value", mValue);
            }

            if (mServerLookupId != null && mServerLookupId > 0) {
                object.put("parentTagFieldLookupId", mServerLookupId);
            }
        } catch (Exception ex) {
            Log.i(TAG,"Error converting to JSONObject"+ex.toString());
        }
        return object;
    }

    public void loadJson(JSONObject json) {
        try {
            // Reads only server-side values; the local tag field and lookup ids and picUrl are
            // left untouched. A failure on one key leaves that key and all later ones unchanged.
            mServerId = !json.isNull("id")? json.getLong("id") : null;
            mServerTagFieldId = !json.isNull("tagMetaFieldId") ? json.getLong("tagMetaFieldId") : null;
            mOrder = !json.isNull("order") ? json.getInt("order") : null;
            mValue = !json.isNull("value") ? json.getString("value") : null;
            mServerLookupId = !json.isNull("parentTagFieldLookupId") ? json.getLong("parentTagFieldLookupId") : null;
            mIconId = !json.isNull("iconId") ? json.getLong("iconId") : null;
        } catch (Exception ex) {
            Log.e(TAG, "Error"+ex.getStackTrace().toString());
        }
    }
}
