/*
 * Holds one resource record that can come from server JSON or from a database cursor, and turns it
 * back into ContentValues for storage or into a JSON payload for upload. loadJson requires "id"
 * and converts the ISO 8601 "dateOccurred" into DATE_FORMAT, which is the form getContentValues
 * stores and toJSONObject parses back into ISO 8601 on upload. loadEntity reads fixed column
 * positions, so the cursor's projection must follow the order it expects. mServerId and
 * mSyncStatus are used here but are not declared in this class. compareTo orders resources by
 * description, or by display name when the description is empty.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.support.ISO8601;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resource extends BaseCmoreEntity implements Comparable<Resource> {
    /**
     * Logging tag.
     */
    private static final String TAG = "Resource";

    private String mDescription;

    private String mMessageType;

    private String mTimestamp;

    /**
     * Can be true, false or null: loadEntity leaves it null when the column is null, and loadJson
     * always sets it to false.
     */
    private Boolean mLocal;

    private Long mGroupId;

    private Long mServerTagId;

    private String mCurrentState;

    private String mDisplayname;

    private Long mUserId;

    /**
     * Set only by loadJson; getContentValues and toJSONObject never write it, so it exists only in
     * memory.
     */
    private JSONArray mTags;

    private List<MessageStep> mMessageSteps;


    public JSONArray getTags() {
        return mTags;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public Boolean getLocal() {
        return mLocal;
    }

    public Long getGroupId() {
        return mGroupId;
    }

    public Long getUserId() {
        return mUserId;
    }

    public String getDisplayname() {
        return mDisplayname;
    }

    public String getCurrentState() {
        return mCurrentState;
    }

    public Long getServerTagId() {
        return mServerTagId;
    }
    public void setCurrentState(String currentState) {
        mCurrentState = currentState;
    }


    public void setDisplayname(String displayname) {
        mDisplayname = displayname;
    }

    /**
     * Returns the values of this resource for storing in the database.
     */
    @Override
    public ContentValues getContentValues() {
        // Keys added below go on top of the base class's values; a put with an existing key
        // replaces that value.
        ContentValues values = super.getContentValues();

        values.put("messageType",getMessageType());
        values.put("description",getDescription());
        values.put("timestamp",getTimestamp());
        values.put("local",getLocal());
        values.put("ownerGroupId",getGroupId());
        values.put("userId",getUserId());
        values.put("displayName",getDisplayname());
        values.put("currentState",getCurrentState());
        // Filled from the server's "primaryTagId" in loadJson.
        values.put("serverTagId",getServerTagId());


        return values;
    }

    /**
     * Initialises the resource from the values in a cursor.
     * @param cursor Data source.
     */
    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        // Only the user id is read through colIndex; the other fields use literal positions, so
        // the projection must be 3 userId, 4 messageType, 5 description, 6 timestamp, 7 local, 8
        // ownerGroupId, 9 currentState, 10 displayName, 11 serverTagId.
        int colIndex = 3;

        mUserId = cursor.getLong(colIndex);

        mDisplayname = cursor.getString(10);
        mMessageType = cursor.getString(4);
        mDescription = cursor.getString(5);
        mTimestamp = cursor.getString(6);
        mGroupId = cursor.getLong(8);
        mCurrentState = cursor.getString(9);
        mServerTagId = cursor.getLong(11);
        // Unlike the reads above, this one checks isNull; a null column keeps mLocal null, and any
        // nonzero value becomes true.
        mLocal = cursor.isNull(7) ? null : cursor.getInt(7) != 0;
    }

    /**
     * Converts this resource to JSON for uploading.
     * @return JSON representation of this resource.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject payload = new JSONObject();

        try {

            // A null or zero server id is left out, so a record the server has not assigned an id
            // to is uploaded without "id".
            if (mServerId != null && mServerId != 0) {
                payload.put("id", mServerId);
            }

            // Only a positive user id is sent; null, zero or negative ids are dropped.
            if (mUserId != null && mUserId > 0) {
                payload.put("userId", mUserId);
            }

            if (!TextUtils.isEmpty(mDescription)) {
                payload.put("description", mDescription);
            }

            // mTimestamp is held in DATE_FORMAT and sent as ISO 8601. If parsing fails, dateOccurred
            // is left out and the remaining fields are still added.
            if (!TextUtils.isEmpty(mTimestamp)) {
                try {
                    Calendar cal = GregorianCalendar.getInstance();
                    Date date = new SimpleDateFormat(DATE_FORMAT).parse(mTimestamp);
                    cal.setTime(date);

                    // For example, a timestamp parsed with DATE_FORMAT sets a Calendar in the
                    // default time zone, which ISO8601.fromCalendar turns into the string sent as
                    // "dateOccurred".
                    payload.put("dateOccurred", ISO8601.fromCalendar(cal));
                } catch (ParseException pe) {
                    Log.i(TAG, "Error parsing timestamp " + pe.toString());
                }
            }

            if(!TextUtils.isEmpty(mSyncStatus)){
                payload.put("syncStatus",mSyncStatus);
            }

            if(mGroupId != null){
                payload.put("ownerGroupId",mGroupId);
            }

            // Every payload is sent with "uploadType" set to "Mobile", whatever else is missing.
            payload.put("uploadType", "Mobile");
        }
        catch (Exception ex) {
            // A failure here returns the payload holding only the fields put before the exception.
            Log.i(TAG, "Error converting Incident to JSONObject" + ex.toString());
        }

        return payload;
    }

    /**
     * Initialises this resource from JSON data.
     * @param json Data source.
     * @throws JSONException
     */
    @Override
    public void loadJson(JSONObject json) throws JSONException {
        // Tags are read before the id check, so a missing "id" still leaves mTags replaced.
        mTags = json.isNull("tags")? null: json.getJSONArray("tags");
        mServerId = json.isNull("id")? null: json.getLong("id");
        if (mServerId == null){
            // The throw happens after mTags and mServerId are set; the remaining fields keep their
            // earlier values.
            throw new JSONException("JSON contact missing required 'id' field");
        }

        mServerTagId = json.isNull("primaryTagId") ? null : json.getLong("primaryTagId");
        mDisplayname = json.isNull("userDisplayName")? null : json.getString("userDisplayName");
        mUserId = json.isNull("userId")? null : json.getLong("userId");
        mDescription = json.isNull("description")? null : json.getString("description");
        mTimestamp = json.isNull("dateOccurred")? null : json.getString("dateOccurred");

        if(mTimestamp !=null && !mTimestamp.isEmpty()) {
            try {
                Calendar cal = ISO8601.toCalendar(mTimestamp);
                Date date = cal.getTime();
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(date);
            } catch (ParseException e) {
                // If the server string is not valid ISO 8601, mTimestamp keeps the raw server
                // value rather than a DATE_FORMAT string.
                e.printStackTrace();
            }
        }
        else{
            // A missing or empty "dateOccurred" is replaced with the current time, so each
            // resource loaded from JSON ends up with a timestamp.
            mTimestamp =  new SimpleDateFormat(DATE_FORMAT).format(new Date());
        }
        mLocal = false;
       mGroupId = json.isNull("ownerGroupId")? null: json.getLong("ownerGroupId");

    }

    /**
     * Compares two resources by their descriptions, or by their display names when there is no description.
     * @param resource
     */
    @Override
    public int compareTo(Resource resource) {
        // Stays 0 when the other resource is null or when this resource has neither a description
        // nor a display name.
        int result = 0;

        if (resource != null) {
            if (!TextUtils.isEmpty(mDescription)) {
                String aTitle = mDescription;
                // A null description on the other side is compared as "", so for example
                // "Fire".compareTo("") is positive and this resource sorts after it.
                String bTitle = resource.getDescription() == null ? "" : resource.getDescription();

                result = aTitle.compareTo(bTitle);
            }
            else if (!TextUtils.isEmpty(mDisplayname)) {
                String aTitle = mDisplayname;
                // This branch runs only when this resource's description is empty, and it compares
                // display names regardless of the other resource's description.
                String bTitle = resource.getDisplayname();

                result = aTitle.compareTo(bTitle);
            }
        }


        return result;
    }

}
