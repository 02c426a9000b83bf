/*
 * Holds one user's profile and converts it between three forms: server JSON read by loadJson, a
 * local database row read by loadEntity, and ContentValues or JSON written out by getContentValues
 * and toJSONObject. The parent BaseCmoreEntity contributes its own fields and columns through the
 * super calls. loadJson builds the display name from the names it parses, while loadEntity takes
 * the stored display name column as it is. The key names differ between forms, so a field renamed
 * in one form must be renamed in the others by hand.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseCmoreEntity {

    private final static String TAG = "User";
    private String mUserName;
    private String mFirstName;
    private String mLastName;
    /**
     * Starts as an empty string so getDisplayName gives a non-null value before any load;
     * loadEntity, however, copies the column value as stored.
     */
    private String mDisplayName = "";
    private Long mOrganizationServerId;
    private String mOrganizationTitle;
    private String mDisplayPicUrl;
    private String mLastActivity;
    private Long mIconServerId;
    private String mStatus;
    private String mInformation;
    private String mEmail;
    private String mCellphoneNo;
    private Long mGalleryId;

    public User() {
        super();
    }

    public String getUserName() {
        return mUserName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getDisplayName(){
        return mDisplayName;
    }

    public String getIconUrl() {
        return mDisplayPicUrl;
    }

    public Long getOrganizationServerId() {return mOrganizationServerId;}

    public String getOrganizationTitle() {return mOrganizationTitle;}

    public String getLastActivity() {return mLastActivity;}

    public Long getIconServerId() { return mIconServerId; }

    public String getStatus() {return mStatus;}

    public String getInformation() {return mInformation;}

    public String getEmail() {return mEmail;}

    public String getCellphoneNo() {return mCellphoneNo;}

    public Long getGalleryId() {return mGalleryId;}

    public void setIconUrl(String url) {
        mDisplayPicUrl = url;
    }

    /**
     * Builds a ContentValues object from the fields of this entity.
     *
     * @return A contentvalues object from the given entity.
     */
    @Override
    public ContentValues getContentValues() {
        // The parent's values come first so the base columns are in the row. Several keys differ
        // from the JSON names read in loadJson, for example "cell" versus "cellphoneNo" and "info"
        // versus "information".
        ContentValues values = super.getContentValues();
        values.put("username", getUserName());
        values.put("firstName", getFirstName());
        values.put("lastName", getLastName());
        values.put("displayName", getDisplayName());
        values.put("thumbFilePath", getIconUrl());
        values.put("organisationId", getOrganizationServerId());
        values.put("organisation", getOrganizationTitle());
        values.put("lastActivityDate", getLastActivity());
        values.put("iconId", getIconServerId());
        values.put("status", getStatus());
        values.put("info", getInformation());
        values.put("email", getEmail());
        values.put("cell", getCellphoneNo());
        values.put("currentGalleryId", getGalleryId());

        return values;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            // A user not yet known to the server (id null or 0) is sent without userId, and names
            // are left out when null or empty. org.json drops a key whose value is null, so status
            // and information only appear when set.
            if (mServerId != null && mServerId != 0)
                obj.put("userId", mServerId);
            if (!TextUtils.isEmpty(mFirstName))
                obj.put("firstName", mFirstName);
            if (!TextUtils.isEmpty(mLastName))
                obj.put("lastName", mLastName);
            obj.put("status", mStatus);
            obj.put("information", mInformation);
        } catch (Exception ex) {
            // Any failure is only logged, and the partly filled object is still returned.
            Log.i(TAG, "Error converting User to JSONObject" + ex.toString());
        }
        return obj;
    }

    @Override
    public void loadJson(JSONObject jo) {
        try {
            // A null object or a missing or null userId leaves mServerId null and throws, but the
            // catch below only logs it, so every other field keeps its previous value.
            this.mServerId = jo == null ? null : jo.isNull("userId") ? null : jo.getLong("userId");
            if (mServerId == null) {
                throw new JSONException("JSON properties missing required 'userId' field");
            }
            this.mUserName = jo.isNull("username") ? null : jo.getString("username");
            this.mFirstName = jo.isNull("firstName") ? null : jo.getString("firstName");
            this.mLastName = jo.isNull("lastName") ? null : jo.getString("lastName");
            this.mLastActivity = jo.isNull("lastActivityDate") ? null : jo.getString("lastActivityDate");
            this.mOrganizationServerId = jo.isNull("organisationId") ? null : jo.getLong("organisationId");
            this.mOrganizationTitle = jo.isNull("organisationTitle") ? null : jo.getString("organisationTitle");
            this.mIconServerId = jo.isNull("iconId") ? null : jo.getLong("iconId");
            this.mStatus = jo.isNull("status") ? null : jo.getString("status");
            this.mInformation = jo.isNull("information") ? null : jo.getString("information");
            this.mEmail = jo.isNull("email") ? null : jo.getString("email");
            this.mCellphoneNo = jo.isNull("cellphoneNo") ? null : jo.getString("cellphoneNo");
            this.mGalleryId = jo.isNull("currentGalleryId") ? null : jo.getLong("currentGalleryId");

            // For example, "Ana" and "Li" give "Ana Li". If either name is null, the username is
            // used instead, and if that is also null the next check turns it into "". Empty
            // (non-null) names are still joined, so "" and "Li" give " Li".
            if (mFirstName != null && mLastName != null)
                this.mDisplayName = mFirstName + " " + mLastName;
            else
                this.mDisplayName = mUserName;

            if(mDisplayName == null)
                mDisplayName = "";
        } catch (Exception ex) {
            // A failure partway through leaves the fields parsed so far updated and the rest
            // unchanged.
            Log.i(TAG, "Error parsing JSON feature: " + ex.toString());
        }
    }

    @Override
    public void loadEntity(Cursor cursor) {
        // The parent reads its columns first; this class then reads fixed positions 3 to 16. The
        // projection order must match these indices, including last activity at 7 ahead of the
        // picture URL at 8.
        super.loadEntity(cursor);
        mUserName = cursor.getString(3);
        mFirstName = cursor.getString(4);
        mLastName =cursor.getString(5);
        mDisplayName =cursor.getString(6);
        mDisplayPicUrl =cursor.getString(8);
        // getLong returns a primitive that is boxed, so the Long fields are never null after a
        // cursor load, unlike after loadJson.
        mOrganizationServerId =cursor.getLong(9);
        mOrganizationTitle =cursor.getString(10);
        mLastActivity = cursor.getString(7);
        mIconServerId = cursor.getLong(11);
        mStatus = cursor.getString(12);
        mInformation = cursor.getString(13);
        mEmail = cursor.getString(14);
        mCellphoneNo = cursor.getString(15);
        mGalleryId = cursor.getLong(16);
    }
}
