/*
 * Models a tag domain, a named group of tags, and moves it between a content-provider row,
 * ContentValues, and JSON for the server. Cursor rows are read by loadEntity, either after
 * findByName or findById or by getTags for each child Tag. Writes to the provider go through
 * getContentValues, and toJSONObject and loadJson exchange the server form. The child tag list
 * mTags is shared between loadJson and getTags(Context): whichever fills it first wins, because
 * getTags only queries while the list is still null.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagDomain extends BaseCmoreEntity implements Serializable {
    private final static String TAG = "TagDomain";

    private String mName;
    private String mPicUrl;
    private Long mIconId;
    /**
     * Stays null until loadJson finds a "tags" array or getTags(Context) queries the provider;
     * after that the same list is returned on every call.
     */
    private List<Tag> mTags;

    public String getPicUrl() {
        return mPicUrl;
    }
    public void setPicUrl(String picUrl) {
        mPicUrl = picUrl;
    }

    public Long getIconId() {
        return mIconId;
    }

    public String getName() {
        return mName;
    }


    /**
     * Returns the cached list without querying, so it is null unless loadJson or getTags(Context)
     * has filled it.
     */
    public List<Tag> getTags() {
        return mTags;
    }

    public List<Tag> getTags(Context context) {
        if (mTags == null) {
            // Rows whose restricted column is 1 are excluded. mId must already be set, or the
            // toString call fails before any query runs.
            String selection = "tagDomainId = ? AND restricted <> ?";
            String[] selectionArgs = {mId.toString(), "1"};

            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(TagContract.TAG_CONTRACT.CONTENT_URI, TagContract.TAG_CONTRACT.PROJECTION, selection, selectionArgs, "sortOrder ASC");
            // The list is created before iterating, so a domain with no matching tags caches an
            // empty list and later calls do not query again.
            mTags = new ArrayList<Tag>();
            try {
                while (c.moveToNext()) {
                    Tag tag = new Tag();
                    tag.loadEntity(c);
                    mTags.add(tag);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return mTags;
    }

    /**
     * Updates tag domain entity with data from a cursor
     * @param c cursor to get values from
     */
    public void loadEntity(Cursor c) {
        super.loadEntity(c);
        // Reads fixed column positions 3 to 5, so any projection used with this method must put
        // name, picUrl and iconId at exactly those positions.
        mName = c.getString(3);
        mPicUrl = c.getString(4);
        mIconId = c.getLong(5);
    }

    /**
     * Creates a new ContentValues object for this entity
     */
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("name", getName());
        values.put("picUrl", getPicUrl());
        values.put("iconId", getIconId());
        return values;
    }

    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            if (mId != null) {
                // The local id goes out as "clientId", and the server id as "tagDomainId" only
                // when it is non-null and non-zero, so a domain never synced sends no server id.
                object.put("clientId", mId);
            }
            if (mServerId != null && mServerId != 0) {
                object.put("tagDomainId", mServerId);
            }
            if (!TextUtils.isEmpty(mName)) {
                object.put("name", mName);
            }
        }catch (Exception ex){
            // On failure the partly filled object is still returned rather than null.
            Log.i(TAG,"Error converting TagDomain to JSONObject"+ ex.toString());
        }
        return object;
    }

    public void loadJson(JSONObject json) {


        try{
            // The server id is required: for {"name":"A"} the JSONException below is caught at the
            // end of the method, so name, iconId and tags keep their previous values.
            mServerId = !json.isNull("id") ? json.getLong("id") : null;
            if (mServerId == null) {
                throw new JSONException("JSON object missing required 'id' field");
            }
            mName = !json.isNull("name") ? json.getString("name") : null;
            mIconId = !json.isNull("iconId") ? json.getLong("iconId") : null;

            // mTags is replaced only when "tags" is present and not null, so a payload without it
            // keeps whatever list was already loaded.
            JSONArray jTags = !json.isNull("tags") ? json.getJSONArray("tags") : null;
            if (jTags != null) {
                mTags = new ArrayList<Tag>();
                for (int index = 0; index < jTags.length(); index++) {
                    Tag tag = new Tag();
                    tag.loadJson(jTags.getJSONObject(index));
                    mTags.add(tag);
                }
            }
        } catch (Exception ex){
            Log.i(TAG,"Error parsing JSON object: "+ex.toString());
        }

    }

    /**
     * Returns tag domain with specified name
     * @param context application context
     * @param name name of tag domain to return
     */
    public static TagDomain findByName(Context context, String name) {
        TagDomain obj = new TagDomain();

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(TagDomainContract.TAG_DOMAIN_CONTRACT.CONTENT_URI, TagDomainContract.TAG_DOMAIN_CONTRACT.PROJECTION, "name = ?", new String[]{name}, null);
        try {
            // Only the first matching row is used, and null is returned when no domain has that
            // name.
            if (c.moveToNext()) {
                obj.loadEntity(c);
            } else {
                obj = null;
            }
        } finally {
            c.close();
        }
        return obj;
    }

    /**
     * Returns tag domain with specified ID
     * @param context application context
     * @param id ID of tag domain to locate
     */
    public static TagDomain findById(Context context, Long id) {
        TagDomain obj = new TagDomain();
        ContentResolver cr = context.getContentResolver();
        // With a null projection all columns are returned, which loadEntity reads by position.
        // Unlike findByName, a missing row yields an empty TagDomain whose fields are unset, not
        // null.
        Cursor c = cr.query(ContentUris.withAppendedId(TagDomainContract.TAG_DOMAIN_CONTRACT.CONTENT_URI, id), null, null, null, null);
        try {
            if (c.moveToNext()) {
                obj.loadEntity(c);
            }
        } finally {
            c.close();
        }
        return obj;
    }


}
