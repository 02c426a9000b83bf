/*
 * Models one field of a tag, such as a free-text or lookup field, and converts it between provider
 * rows, ContentValues and server JSON. Each reference is kept twice, as a local id and as a server
 * id. Only the server ids are sent in toJSONObject and read back in loadJson. loadJson parses the
 * data type and, for lookup-style types, the embedded option list. getLookups(Context) loads the
 * top-level options from the provider when no JSON list was parsed.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.providers.TagFieldLookupContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagField extends BaseCmoreEntity implements Serializable {

    private final static String TAG = "TagField";

    /**
     * Each related reference appears as a pair: the local row id (mTagId, mAcceptedTagId) and the
     * matching server id (mServerTagId, mAcceptedServerTagId).
     */
    private Long mTagId;
    private Long mServerTagId;
    private String mName;
    private CmoreConstants.TagFieldDataType mDataType;
    private String mPicUrl;
    private Long mIconId;
    private String mHint;
    private Long mOrder;
    private Long mAcceptedTagId;
    private Long mAcceptedServerTagId;

    /**
     * Holds only the top-level lookup options; nested options are loaded through each
     * TagFieldLookup.
     */
    private java.util.List<TagFieldLookup> mTagFieldLookups;

    public String getPicUrl() {
        return mPicUrl;
    }

    public void setPicUrl(String picUrl) {
        mPicUrl = picUrl;
    }

    public Long getIconId() {
        return mIconId;
    }

    public Long getTagId() {
        return mTagId;
    }

    public Long getServerTagId() {
        return mServerTagId;
    }

    public String getName() {
        return mName;
    }

    public CmoreConstants.TagFieldDataType getDataType() {
        return mDataType;
    }

    public String getHint() {
        return mHint;
    }

    public Long getOrder() {
        return mOrder;
    }

    public Long getAcceptedTagId() {
        return mAcceptedTagId;
    }

    public Long getAcceptedServerTagId() {
        return mAcceptedServerTagId;
    }

    public List<TagFieldLookup> getLookups() {
        return mTagFieldLookups;
    }


    /**
     * Lazily loads this field's options, or returns the list loadJson already parsed. The field's
     * server id must be non-null, since the query matches on it.
     */
    public List<TagFieldLookup> getLookups(Context context) {
        if (mTagFieldLookups == null) {
            // Created before the query runs, so an empty result is cached and the provider is not
            // queried again.
            mTagFieldLookups = new ArrayList<TagFieldLookup>();

            String[] projection = TagFieldLookupContract.TAG_FIELD_LOOKUP_CONTRACT.PROJECTION;
            // Only root options are loaded, those with no parent lookup; children come from
            // TagFieldLookup.getLookups.
            String selection = "serverTagFieldId = ? AND serverLookupId is null";
            String[] selectionArgs = {getServerId().toString()};

            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(TagFieldLookupContract.TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, "sortOrder ASC");
            try {
                while (c.moveToNext()) {
                    TagFieldLookup tfl = new TagFieldLookup();
                    tfl.loadEntity(c);
                    mTagFieldLookups.add(tfl);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return mTagFieldLookups;
    }

    public void setTagId(Long value) {
        mTagId = value;
    }

    public void setServerTagId(Long value) {
        mServerTagId = value;
    }

    public void setHint(String value) {
        mHint = value;
    }

    public void setOrder(Long value) {
        mOrder = value;
    }

    public void setAcceptedTagId(Long value) {
        mAcceptedTagId = value;
    }

    public void setAcceptedServerTagId(Long value) {
        mAcceptedServerTagId = value;
    }

    public void loadEntity(Cursor c) {
        super.loadEntity(c);
        mTagId = c.getLong(3);
        mServerTagId = c.getLong(4);
        mName = c.getString(5);
        // The stored text must be an exact enum constant name, because valueOf throws
        // IllegalArgumentException otherwise. getContentValues stores the name with toString for
        // this reason.
        mDataType = CmoreConstants.TagFieldDataType.valueOf(c.getString(6));
        mPicUrl = c.getString(7);
        mIconId = c.getLong(8);
        mHint = c.getString(9);
        mOrder = c.getLong(10);
        mAcceptedTagId = c.getLong(11);
        mAcceptedServerTagId = c.getLong(12);
    }

    /**
     * Creates a new ContentValues object for this entity
     */
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("tagId", getTagId());
        values.put("serverTagId", getServerTagId());
        values.put("name", getName());
        // mDataType must be non-null here. loadJson sets it on every path that reaches the
        // dataType step, using _invalid when the server value is absent or unknown.
        values.put("dataType", getDataType().toString());
        values.put("picUrl", getPicUrl());
        values.put("iconId", getIconId());
        values.put("hint", getHint());
        // The JSON "order" value is stored in the sortOrder column, which lookup queries sort on.
        values.put("sortOrder", getOrder());
        values.put("acceptedTagID", getAcceptedTagId());
        values.put("serverAcceptedTagID", getAcceptedServerTagId());
        return values;
    }

    /**
     * Only server-side ids are sent, and only when positive. Local ids, picUrl and iconId are
     * never written, and a zero or missing order is omitted.
     */
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();

        try {
            if (mServerId != null && mServerId > 0) {
                object.put("id", mServerId);
            }

            if (mServerTagId != null && mServerTagId > 0) {
                object.put("tagId", mServerTagId);
            }

            if (!TextUtils.isEmpty(mName)) {
                object.put("name", mName);
            }
            if (mDataType != null) {
                object.put("dataType", mDataType.toString());
            }
            if (!TextUtils.isEmpty(mHint)) {
                object.put("hint", mHint);
            }
            if (mOrder != null && mOrder > 0) {
                object.put("order", mOrder);
            }

            if (mAcceptedServerTagId != null && mAcceptedServerTagId > 0) {
                object.put("acceptedTagId", mAcceptedServerTagId);
            }
        } catch (Exception ex) {
            Log.i(TAG,"Error converting to JSONObject"+ex.toString());
        }
        return object;
    }


    public void loadJson(JSONObject json) {
        try {
            mServerId = !json.isNull("id") ? json.getLong("id") : null;
            mName = !json.isNull("name") ? json.getString("name") : null;

            String dataType = !json.isNull("dataType") ? json.getString("dataType") : null;
            if (dataType != null) {
                // Lookup-style types are detected by prefix, so a value such as "LookupX" still
                // has its options parsed even if valueOf below rejects it.
                if (dataType.startsWith("Lookup") || dataType.startsWith("FixedLookup")) {
                    try {
                        JSONArray lookups = !json.isNull("lookups") ? json.getJSONArray("lookups") : null;
                        if (lookups != null) {
                            mTagFieldLookups = new ArrayList<TagFieldLookup>();
                            for (int index = 0; index < lookups.length(); index++) {
                                TagFieldLookup tfl = new TagFieldLookup();
                                tfl.loadJson(lookups.getJSONObject(index));
                                mTagFieldLookups.add(tfl);
                            }
                        }
                    } catch (Exception ex) {
                        // A bad lookup entry stops the option parsing only; the data type and the
                        // remaining fields are still read.
                        ThrowableExtension.printStackTrace(ex);
                    }
                }

                try {
                    // Any string that is not an exact constant name becomes _invalid rather than
                    // leaving mDataType null.
                    mDataType = CmoreConstants.TagFieldDataType.valueOf(dataType);
                } catch (Exception ex) {
                    mDataType = CmoreConstants.TagFieldDataType._invalid;
                    ThrowableExtension.printStackTrace(ex);
                }
            } else {
                mDataType = CmoreConstants.TagFieldDataType._invalid;
            }
            // These fields are read after the data type, so an exception on an earlier key skips
            // them and they keep their previous values.
            mServerTagId = !json.isNull("tagId") ? json.getLong("tagId") : null;
            mIconId = !json.isNull("iconId") ? json.getLong("iconId") : null;
            mHint = !json.isNull("hint")? json.getString("hint") : null;
            mOrder = !json.isNull("order") ? json.getLong("order") : null;
            mAcceptedServerTagId = !json.isNull("acceptedTagId") ? json.getLong("acceptedTagId") : null;
        } catch (Exception ex) {
            Log.e(TAG, "Error"+ex.getStackTrace().toString());
        }
    }
}
