/*
 * Models a geolocated point of interest with a description, colour, timestamp, coordinates and an
 * optional GeoJSON geometry string. It moves between database rows (loadEntity and
 * getContentValues), outgoing JSON (toJSONObject) and incoming JSON (loadJson). Timestamps are
 * stored in the base class DATE_FORMAT and exchanged as ISO 8601. The geometry string and the
 * coordinate fields describe the same place: loadJson derives coordinates from a geometry, and
 * toJSONObject builds and caches a Point geometry from the coordinates when none is stored.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.support.ISO8601;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Interest extends BaseCmoreEntity {
    private String mDescription;
    private String mColor;
    private String mTimestamp;
    /**
     * GeoJSON object held as text; toJSONObject parses it back with new JSONObject, so when
     * non-empty it must be a valid JSON object.
     */
    private String mGeometry;
    private Float mLatitude, mLongitude;
    private Integer mAltitude;
    private Float mAccuracy;

    private final static String TAG = "Interest";

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    public void setLatitude(Float latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(Float longitude) {
        mLongitude = longitude;
    }

    public void setServerId(Long serverId) {
        mServerId = serverId;
    }

    public void setAltitude(Integer altitude) {
        mAltitude = altitude;
    }

    public void setAccuracy(Float accuracy) {
        mAccuracy = accuracy;
    }
    public void setGeometry(String geometry) {
        mGeometry = geometry;
    }


    public String getDescription() {
        return mDescription;
    }

    public String getColor() {
        return mColor;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getGeometry() {
        return mGeometry;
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

    public Float getAccuracy() {
        return mAccuracy;
    }

    @Override
    public ContentValues getContentValues() {
        // Keys match the table's column names; null Float and Integer fields are put as null
        // values.
        ContentValues values = super.getContentValues();

        values.put("description", getDescription());
        values.put("color", getColor());
        values.put("timestamp", getTimestamp());
        values.put("geometry", getGeometry());

        values.put("latitude", getLatitude());
        values.put("longitude", getLongitude());
        values.put("altitude", getAltitude());
        values.put("accuracy", getAccuracy());

        return values;
    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        // Reads by fixed position, so the query projection must list description, color,
        // timestamp, geometry, latitude, longitude, altitude and accuracy at indexes 3 to 10 in
        // that order.
        mDescription = cursor.getString(3);
        mColor = cursor.getString(4);
        mTimestamp = cursor.getString(5);
        mGeometry = cursor.getString(6);

        // Null columns stay null rather than becoming 0, keeping an unknown coordinate distinct
        // from a real zero.
        mLatitude = !cursor.isNull(7) ? cursor.getFloat(7) : null;
        mLongitude = !cursor.isNull(8) ? cursor.getFloat(8) : null;
        mAltitude = !cursor.isNull(9) ? cursor.getInt(9) : null;
        mAccuracy = cursor.getFloat(10);
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {

            // The local row id goes out as clientId and the inherited server id as messageId; a
            // server id of 0 counts as unassigned and is left out.
            if (mId != null)
                json.put("clientId", mId);

            if (mServerId != null && mServerId != 0)
                json.put("messageId", mServerId);

            if (!TextUtils.isEmpty(mDescription))
                json.put("description", mDescription);

            if (!TextUtils.isEmpty(mColor))
                json.put("color", mColor);

            if (!TextUtils.isEmpty(mTimestamp)) {
                // Reparses the stored DATE_FORMAT text and re-emits it as ISO 8601 under
                // dateOccurred; a parse failure jumps to the catch, so every later key, including
                // uploadType, is left out.
                Calendar gc = GregorianCalendar.getInstance();
                Date date = new SimpleDateFormat(DATE_FORMAT).parse(mTimestamp);
                gc.setTime(date);
                json.put("dateOccurred", ISO8601.fromCalendar(gc));
            }

            // With no usable coordinates no geometry is sent, since org.json drops a key put with
            // null; otherwise a stored geometry string wins over the coordinates because it is
            // checked first.
            if ((mLatitude == null || mLatitude == 0) && (mLongitude == null || mLongitude == 0)) {
                json.put("geometry", null);
            } else if (!TextUtils.isEmpty(mGeometry)) {
                json.put("geometry", new JSONObject(mGeometry));
            }else if (mLatitude != null && mLongitude != null && mLatitude != 0.0f && mLongitude != 0.0f) {
                // GeoJSON order is longitude first: latitude -25.7, longitude 28.2, altitude 1350
                // gives coordinates [28.2, -25.7, 1350]; altitude is appended only when set.
                JSONArray coo = new JSONArray();
                coo.put(mLongitude);
                coo.put(mLatitude);
                if (mAltitude != null)
                    coo.put(mAltitude);
                JSONObject geo = new JSONObject();
                geo.put("type", "Point");
                geo.put("coordinates", coo);

                // Caches the built geometry on the entity, so later calls take the stored-string
                // branch even if the coordinates change.
                mGeometry = geo.toString();
                json.put("geometry", geo);
            }

            if (mLatitude != null && mLatitude != 0.0f)
                json.put("latitude", mLatitude);
            if (mLongitude != null && mLongitude != 0.0f)
                json.put("longitude", mLongitude);
            if (mAltitude != null && mAltitude != 0)
                json.put("altitude", mAltitude);
            if (mAccuracy != null && mAccuracy != 0.0f)
                json.put("accuracy", mAccuracy);

            if (!TextUtils.isEmpty(mSyncStatus))
                json.put("syncStatus", mSyncStatus);

            json.put("uploadType", "Mobile");
        } catch (Exception ex) {
            Log.i(TAG, "Error converting Incident to JSONObject" + ex.toString());
        }
        return json;
    }

    @Override
    public void loadJson(JSONObject json) {
        try {
            // messageId is required; when absent the JSONException is caught below, and every
            // field except the server id keeps its value from before the call.
            mServerId = !json.isNull("messageId") ? json.getLong("messageId") : null;
            if (mServerId == null)
                throw new JSONException("JSON contact missing required 'messageId' field");

            mDescription= !json.isNull("description") ? json.getString("description") : null;

            // timestamp
            mTimestamp = !json.isNull("timestamp") ? json.getString("timestamp") : null;

            // Converts the ISO 8601 timestamp to DATE_FORMAT text; a missing or empty timestamp
            // becomes the current time.
            if (mTimestamp != null && !mTimestamp.isEmpty()) {
                Calendar cal = ISO8601.toCalendar(mTimestamp);
                Date date = cal.getTime();
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(date);
            } else {
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
            }

            //accuracy
            mAccuracy = !json.isNull("accuracy") ? (float) json.getDouble("accuracy") : null;

            mColor = null;

            // geometry
            JSONObject geometry = !json.isNull("geometry") ? json.getJSONObject("geometry") : null;
            if (geometry != null) {
                mGeometry = geometry.toString();

                String type = geometry.getString("type");
                JSONArray coo = geometry.getJSONArray("coordinates");
                // Cleared first so LineString and Polygon geometries end with null altitude; for
                // any other geometry type latitude and longitude keep their previous values.
                mAltitude = null;
                if (type.equals("Point")) {
                    // Point coordinates are [longitude, latitude, altitude]; altitude is truncated
                    // to int, so 1350.9 becomes 1350.
                    mLatitude = (float) coo.getDouble(1);
                    mLongitude = (float) coo.getDouble(0);
                    mAltitude = (int) coo.getDouble(2);
                } else {

                    if (type.equals("LineString") && coo.length() > 0) {
                        // The location is the plain mean of all vertices: [[28,-25],[30,-27]]
                        // gives latitude -26 and longitude 29.
                        double tLat = 0, tLong = 0;
                        int count = 0;
                        for (int i =0; i< coo.length(); i++){
                            JSONArray point = coo.getJSONArray(i);
                            tLat += point.getDouble(1);
                            tLong += point.getDouble(0);
                            count++;
                        }
                        mLatitude = (float)tLat/count;
                        mLongitude= (float)tLong/count;
                    }

                    if (type.equals("Polygon") && coo.length() > 0) {
                        // Only the first ring, the outer boundary, is averaged; a closing point
                        // that repeats the first vertex is counted again.
                        JSONArray pol = coo.getJSONArray(0);
                        if (pol.length() > 0) {
                            double tLat = 0, tLong = 0;
                            int count = 0;
                            for (int i =0; i< pol.length(); i++){
                                JSONArray point = pol.getJSONArray(i);
                                tLat += point.getDouble(1);
                                tLong += point.getDouble(0);
                                count++;
                            }
                            mLatitude = (float)tLat/count;
                            mLongitude= (float)tLong/count;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error parsing Interest JSON. " + ex.toString());
        }
    }
}
