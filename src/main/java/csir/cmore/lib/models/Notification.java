/*
 * Represents a local notification: description, timestamp, an optional pointer to another entity
 * (package, class name, entity key and id), a flag, a read status and a username. Non-default
 * constructors chain to the three-argument one, which fills a missing timestamp with the current
 * time in DATE_FORMAT; each sets the status unseen and the username CMORE, and the seven-argument
 * one then replaces the username. Rows go through fixed cursor positions and ContentValues, while
 * JSON carries only the description and time.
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

import org.json.JSONObject;

public class Notification extends BaseCmoreEntity {
    private String mDescription;
    private String mTimestamp;
    private String mPackage;
    private String mClassName;
    private Long   mEntityId;
    private String mEntityKey;
    private String mReadStatus;
    private Integer mFlag;

    private String mUsername;

    private final static String TAG = "Notification";


    public String getDescription() {
        return mDescription;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getPackage() {
        return mPackage;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getEntityKey() {
        return mEntityKey;
    }

    public Long getEntityId() {
        return mEntityId;
    }

    public Integer getFlag() {
        return mFlag;
    }

    public String getReadStatus() {
        return mReadStatus;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setReadStatus(String status) {
        mReadStatus = status;
    }

    /**
     * Leaves every field null, to be filled by loadEntity or loadJson.
     */
    public Notification() {

    }

    public Notification(String description) {
        // Stamps the notification with the current time formatted in DATE_FORMAT.
        this(description, new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        mReadStatus = "unseen";
        mUsername = "CMORE";
    }

    public Notification(String description, String timestamp) {
        this(null, description, timestamp);
        mReadStatus = "unseen";
        mUsername = "CMORE";
    }

    public Notification(Long id, String description, String timestamp) {
        mId = id;
        mDescription = description;
        // A null timestamp falls back to now, so every instance built this way has one.
        mTimestamp = timestamp == null ? new SimpleDateFormat(DATE_FORMAT).format(new Date()) : timestamp;
        mReadStatus = "unseen";
        mUsername = "CMORE";
    }

    public Notification(String description, String pckg, String className, String entityKey, Long entityId, Integer flag, String username) {
        this(description);
        mPackage = pckg;
        mClassName = className;
        mEntityId = entityId;
        mEntityKey = entityKey;
        mFlag = flag;
        mReadStatus = "unseen";
        mUsername = username;
    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        // Columns 3 to 11 hold description, timestamp, package, class name, entity id, entity key,
        // flag, status and username; package is at 5 and class name at 6 despite the order of the
        // assignments.
        mDescription = cursor.getString(3);
        mTimestamp = cursor.getString(4);
        mClassName = cursor.getString(6);
        mPackage = cursor.getString(5);
        mEntityId = cursor.getLong(7);
        mEntityKey = cursor.getString(8);
        mFlag = cursor.getInt(9);
        mReadStatus = cursor.getString(10);
        mUsername = cursor.getString(11);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        // Empty strings, a null flag and a null or zero entity id are left out of the values
        // rather than written as null.
        if (!TextUtils.isEmpty(mDescription))
            values.put("description", getDescription());

        if (!TextUtils.isEmpty(mTimestamp))
            values.put("timestamp", getTimestamp());

        if (!TextUtils.isEmpty(mPackage))
            values.put("package", getPackage());

        if (!TextUtils.isEmpty(mClassName))
            values.put("class_name", getClassName());

        if (mEntityId != null && !mEntityId.equals(0L))
            values.put("entity_id", getEntityId());

        if (!TextUtils.isEmpty(mEntityKey))
            values.put("entity_key", getEntityKey());

        if (mFlag != null)
            values.put("flag", getFlag());

        if (!TextUtils.isEmpty(mReadStatus))
            values.put("status", getReadStatus());

        if (!TextUtils.isEmpty(mUsername))
            values.put("username", getUsername());

        return values;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(mDescription))
                json.put("description", mDescription);

            // Stored DATE_FORMAT text is re-emitted as ISO 8601 under dateOccurred; a parse
            // failure is logged and the object returned with only the description.
            if (!TextUtils.isEmpty(mTimestamp)) {
                Calendar gc = GregorianCalendar.getInstance();
                Date date = new SimpleDateFormat(DATE_FORMAT).parse(mTimestamp);
                gc.setTime(date);
                json.put("dateOccurred", ISO8601.fromCalendar(gc));
            }

        } catch (Exception ex) {
            Log.i(TAG, "Error converting to JSONObject" + ex.toString());
        }
        return json;
    }

    @Override
    public void loadJson(JSONObject json) {
        try {
            mDescription= !json.isNull("description") ? json.getString("description") : null;

            // timestamp
            mTimestamp = !json.isNull("timestamp") ? json.getString("timestamp") : null;

            // ISO 8601 input is converted to DATE_FORMAT; missing or empty input becomes the
            // current time.
            if (mTimestamp != null && !mTimestamp.isEmpty()) {
                Calendar cal = ISO8601.toCalendar(mTimestamp);
                Date date = cal.getTime();
               mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(date);
            } else {
               mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
            }
        } catch (Exception ex) {
            // Any failure, including an unparseable timestamp, still leaves a current-time
            // timestamp.
            mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
            Log.e(TAG, "Error", ex);
        }
    }
}
