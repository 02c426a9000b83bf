package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import csir.cmore.lib.providers.GeoUserContract;
import csir.cmore.lib.support.ISO8601;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another client with its last known location (a blue force), as served by
 * /api/v2/clients/with_last_location. The server id is the client id. The timestamp is stored in
 * local DATE_FORMAT time and the position comes as a GeoJSON Point.
 */
public class GeoUser extends BaseCmoreEntity {
    private String mUsername;
    private Integer mAffiliation;
    private String mTimestamp;
    private String mGeometry;
    private Float mLatitude, mLongitude;
    private Integer mAltitude;
    private String mClientType;

    private final static String TAG = "GeoUser";

    public String getUsername() {
        return mUsername;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public Float getLatitude() {
        return mLatitude;
    }

    public Float getLongitude() {
        return mLongitude;
    }

    public Integer getAltitude() {
        return mAltitude;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put(GeoUserContract.COLUMN_USERNAME, mUsername);
        values.put(GeoUserContract.COLUMN_AFFILIATION, mAffiliation);
        values.put(GeoUserContract.COLUMN_TIMESTAMP, mTimestamp);
        values.put(GeoUserContract.COLUMN_LOCATION, mGeometry);
        values.put(GeoUserContract.COLUMN_LATITUDE, mLatitude);
        values.put(GeoUserContract.COLUMN_LONGITUDE, mLongitude);
        values.put(GeoUserContract.COLUMN_ALTITUDE, mAltitude);
        values.put(GeoUserContract.COLUMN_CLIENTTYPE, mClientType);

        return values;
    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        mUsername = cursor.getString(GeoUserContract.NUM_USERNAME);
        mAffiliation = !cursor.isNull(GeoUserContract.NUM_AFFILIATION) ? cursor.getInt(GeoUserContract.NUM_AFFILIATION) : null;
        mTimestamp = cursor.getString(GeoUserContract.NUM_TIMESTAMP);
        mGeometry = cursor.getString(GeoUserContract.NUM_LOCATION);
        mLatitude = !cursor.isNull(GeoUserContract.NUM_LATITUDE) ? cursor.getFloat(GeoUserContract.NUM_LATITUDE) : null;
        mLongitude = !cursor.isNull(GeoUserContract.NUM_LONGITUDE) ? cursor.getFloat(GeoUserContract.NUM_LONGITUDE) : null;
        mAltitude = !cursor.isNull(GeoUserContract.NUM_ALTITUDE) ? cursor.getInt(GeoUserContract.NUM_ALTITUDE) : null;
        mClientType = cursor.getString(GeoUserContract.NUM_CLIENTTYPE);
    }

    @Override
    public void loadJson(JSONObject json) {
        // Any failure is logged and swallowed. A missing id leaves mServerId null, and the caller
        // drops the entry.
        try {
            mServerId = !json.isNull("id") ? json.getLong("id") : null;
            if (mServerId == null)
                throw new JSONException("JSON client missing required 'id' field");

            mUsername = !json.isNull("username") ? json.getString("username") : null;
            mAffiliation = !json.isNull("affiliation") ? json.getInt("affiliation") : null;
            mClientType = !json.isNull("clientType") ? json.getString("clientType") : null;

            // Server ISO-8601 is rewritten to local DATE_FORMAT, which GeoUserProcessor compares
            // as text when pruning. A missing or empty timestamp becomes the current time.
            mTimestamp = !json.isNull("timestamp") ? json.getString("timestamp") : null;
            if (mTimestamp != null && !mTimestamp.isEmpty()) {
                Date date = ISO8601.toCalendar(mTimestamp).getTime();
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(date);
            } else {
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
            }

            // GeoJSON Point: [longitude, latitude, altitude].
            JSONObject geometry = !json.isNull("geometry") ? json.getJSONObject("geometry") : null;
            if (geometry != null) {
                mGeometry = geometry.toString();
                JSONArray coo = geometry.getJSONArray("coordinates");
                mLatitude = (float) coo.getDouble(1);
                mLongitude = (float) coo.getDouble(0);
                mAltitude = (int) coo.getDouble(2);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error parsing GeoUser JSON. " + ex.toString());
        }
    }
}
