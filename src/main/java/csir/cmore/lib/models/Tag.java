/*
 * Holds one tag with a name, a sort order, an icon, a restricted flag and a list of fields, loaded
 * from server JSON (including nested "tagMetaFields" entries parsed by TagField.loadJson) or from
 * a database cursor. loadJson fills only the server tag domain id, while the plain tag domain id
 * comes from loadEntity or its setter; both ids are stored, but only the server one is uploaded.
 * getTagFields(Context) lazily loads and caches the fields from the database using the tag's local
 * id. findTagByName looks a tag up by name within a domain first and then by name alone, returning
 * null when neither lookup finds a row.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagFieldContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag extends BaseCmoreEntity implements Serializable {

    /**
     * Logging tag.
     */
    private static final String TAG = "Tag";


    private String mName;

    private Long mTagDomainId;
    private Long mServerTagDomainId;

    private String mPicUrl;
    private Long mIconId;
    private Long mOrder;

    private Boolean mRestricted;

    /**
     * Stays null until loadJson finds a "tagMetaFields" array or getTagFields(Context) loads it;
     * once it is non-null, even if empty, no query is made again.
     */
    private List<TagField> mTagFields;

    public String getPicUrl() {
        return mPicUrl;
    }

    public void setPicUrl(String picUrl) {
        this.mPicUrl = picUrl;
    }

    public Long getIconId() {
        return mIconId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the tagDomainId
     */
    public Long getTagDomainId() {
        return mTagDomainId;
    }

    public Long getServerTagDomainId() {
        return mServerTagDomainId;
    }

    public Long getOrder() {
        return mOrder;
    }

    /**
     * @return the mRestricted
     */
    public Boolean getRestricted() {
        return mRestricted;
    }

    /**
     * @return the tagFields
     */
    public List<TagField> getTagFields() {
        return mTagFields;
    }

    public List<TagField> getTagFields(Context context) {
        if (mTagFields == null) {
            String selection = "tagId = ?";
            // Fields are keyed by the local row id, so mId must be non-null, which in practice
            // means the tag was loaded from the database, for example by loadEntity.
            String[] args = {mId.toString()};
            ContentResolver cr = context.getContentResolver();

            // Fields come back sorted by their sortOrder column, and the new list is assigned
            // before reading, so an empty result is still cached.
            Cursor cursor = cr.query(TagFieldContract.TAG_FIELD_CONTRACT.CONTENT_URI, TagFieldContract.TAG_FIELD_CONTRACT.PROJECTION, selection, args, "sortOrder ASC");
            mTagFields = new ArrayList<TagField>();

            try {
                while (cursor.moveToNext()) {
                    TagField field = new TagField();
                    field.loadEntity(cursor);
                    mTagFields.add(field);
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return mTagFields;
    }

    public void setTagDomainId(Long tagDomainId) {
        this.mTagDomainId = tagDomainId;
    }

    public void setServerTagDomainId(Long serverTagDomainId) {
        this.mServerTagDomainId = serverTagDomainId;
    }

    public void setOrder(Long order) {
        this.mOrder = order;
    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        // Fixed positions: 3 name, 4 tagDomainId, 5 serverTagDomainId, 6 picUrl, 7 iconId, 8
        // sortOrder, 9 restricted; the tag projection must follow this order.
        mName = cursor.getString(3);
        mTagDomainId = cursor.getLong(4);
        mServerTagDomainId = cursor.getLong(5);
        mPicUrl = cursor.getString(6);
        mIconId = cursor.getLong(7);
        mOrder = cursor.getLong(8);
        // Any positive value marks the tag restricted; 0 or a negative value does not.
        mRestricted = cursor.getInt(9) > 0;
    }


    /**
     * Returns the values of this tag for storing in the database.
     * This method should be called after {@link Tag#loadEntity(Cursor)}
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("name", getName());
        values.put("tagDomainId", getTagDomainId());
        values.put("serverTagDomainId", getServerTagDomainId());
        values.put("picUrl", getPicUrl());
        values.put("iconId", getIconId());
        // The order is stored under the "sortOrder" column, which getTagFields and loadEntity also
        // rely on.
        values.put("sortOrder", getOrder());
        values.put("restricted", getRestricted());

        return values;
    }


    @Override
    public JSONObject toJSONObject() {
        JSONObject payload = new JSONObject();

        try {
            if (mId != null) {
                // The local id goes out as "clientId" and the server id as "tagId", so one payload
                // can carry both.
                payload.put("clientId", mId);
            }
            if (mServerId != null && mServerId != 0) {
                payload.put("tagId", mServerId);
            }
            // Only the server domain id is sent, and only when it is positive; mTagDomainId is
            // never uploaded.
            if (mServerTagDomainId != null && mServerTagDomainId > 0) {
                payload.put("tagDomainId", mServerTagDomainId);
            }

            if (!TextUtils.isEmpty(mName)) {
                payload.put("name", mName);
            }

            // An order of zero or less is left out of the payload.
            if (mOrder != null && mOrder > 0) {
                payload.put("order", mOrder);
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error converting Tag to JSONObject" + ex.toString());
        }

        return payload;
    }


    @Override
    public void loadJson(JSONObject json) {
        try {
            // The server identifies tags by "tagId", not "id", and a missing value aborts parsing
            // through the catch below.
            mServerId = json.isNull("tagId")? null: json.getLong("tagId");
            if (mServerId == null){
                throw new JSONException("JSON object missing required 'tagId' field");
            }

            mName = json.isNull("name") ? null : json.getString("name");
            mServerTagDomainId = json.isNull("tagDomainId") ? null : json.getLong("tagDomainId");
            mIconId = json.isNull("iconId") ? null : json.getLong("iconId");
            mOrder = json.isNull("order")? null: json.getLong("order");
            // A missing or null "isRestricted" is stored as false.
            mRestricted = json.isNull("isRestricted")? false: json.getBoolean("isRestricted");

            // If one element fails to parse, the catch below keeps mTagFields with only the fields
            // parsed before it.
            JSONArray tagFields = json.isNull("tagMetaFields")? null: json.getJSONArray("tagMetaFields");
            if (tagFields != null) {
                mTagFields = new ArrayList<TagField>();

                for (int i = 0; i < tagFields.length(); i++) {
                    TagField tf = new TagField();
                    tf.loadJson(tagFields.getJSONObject(i));
                    mTagFields.add(tf);
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error parsing JSON object: " + ex.toString());
        }
    }


    /**
     * tagDomainId must be non-null and is matched against the stored "tagDomainId" column; the
     * name must match exactly.
     */
    public static Tag findTagByName(Context context, String name, Long tagDomainId) {
        Tag tag = null;
        Tag t = new Tag();

        String SELECTION = "tagDomainId = ? AND name = ?";

        ContentResolver resolver = context.getContentResolver();

        Cursor c = resolver.query(TagContract.TAG_CONTRACT.CONTENT_URI, TagContract.TAG_CONTRACT.PROJECTION, SELECTION, new String[]{tagDomainId.toString(), name}, null);

        try {

            // Only the first row is loaded; no sort order is given, so which row is picked among
            // duplicates is not defined here.
            if (c.moveToNext()) {
                t.loadEntity(c);
            }

        } finally {
            c.close();
        }

        //Try loading without domain id
        if (t.getName() == null) {
            // This fallback runs when the domain query found no row, or found one whose name
            // column was null.
            SELECTION = "name = ?";

            c = resolver.query(TagContract.TAG_CONTRACT.CONTENT_URI, TagContract.TAG_CONTRACT.PROJECTION, SELECTION, new String[]{name}, null);
            try {

                if (c.moveToNext()) {
                    t.loadEntity(c);
                }

            } finally {
                c.close();
            }
        }


        // A name that is still null means neither query matched, so null is returned rather than
        // an empty Tag.
        if (t.getName() != null) {
            tag = t;
        }

        return tag;
    }
}
