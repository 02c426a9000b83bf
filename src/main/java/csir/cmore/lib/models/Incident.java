package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.support.ISO8601;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An incident (event) message with its position, stored locally in DATE_FORMAT time and exchanged
 * with the server as ISO-8601. Its tags are MessageTag rows whose messageId is this incident's
 * local id.
 */
public class Incident extends BaseCmoreEntity {
    private static final String TAG = "Incident";

    private Long mUserId;
    private String mMessageType;
    private String mDescription;
    private String mTimestamp;
    private String mPicUrl;
    private String mGeometry;
    private Float mLatitude, mLongitude;
    private Integer mAltitude;
    private Float mAccuracy;
    private Boolean mLocal;
    private Long mGroupId;
    private Integer mCommentCount;
    private String mCurrentState;
    private String mDisplayname;
    private String mNearestTown;
    private JSONArray mTags;

    public Long getUserId() {
        return mUserId;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getPicUrl() {
        return mPicUrl;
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

    public Integer getCommentCount() {
        return mCommentCount;
    }

    /**
     * Counts one more comment on this instance only; the caller saves it.
     */
    public void bumpCommentCount() {
        mCommentCount = mCommentCount == null ? 1 : mCommentCount + 1;
    }

    public String getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(String currentState) {
        mCurrentState = currentState;
    }

    public String getDisplayname() {
        return mDisplayname;
    }

    public void setDisplayname(String displayname) {
        mDisplayname = displayname;
    }

    public String getNearestTown() {
        return mNearestTown;
    }

    /**
     * The server's "tags", [{"tagId":..,"tag":..}], as loaded from JSON or, for a stored incident,
     * by loadTags.
     */
    public JSONArray getTags() {
        return mTags;
    }

    /**
     * Fills getTags from this stored incident's MessageTags: each tag's server id and name.
     */
    public void loadTags(Context context) throws JSONException {
        mTags = new JSONArray();
        for (MessageTag messageTag : getMessageTags(context))
            mTags.put(new JSONObject().put("tagId", messageTag.getServerTagId()).put("tag", messageTag.getTagName()));
    }

    /**
     * This incident's MessageTags in _id order, the order in which toCompleteJSON sends them.
     */
    public List<MessageTag> getMessageTags(Context context) {
        List<MessageTag> messageTags = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(
                MessageTagContract.MESSAGE_TAG_CONTRACT.CONTENT_URI,
                MessageTagContract.MESSAGE_TAG_CONTRACT.PROJECTION,
                "messageId = ?",
                new String[]{mId.toString()},
                "_id ASC"
        );
        try {
            while (c.moveToNext()) {
                MessageTag messageTag = new MessageTag();
                messageTag.loadEntity(c);
                messageTags.add(messageTag);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return messageTags;
    }

    /**
     * The Tag of the first MessageTag, or null when the incident has none.
     */
    public Tag firstTag(Context context) {
        List<MessageTag> messageTags = getMessageTags(context);
        if (messageTags.isEmpty())
            return null;
        return new TagProcessor(context).findById(messageTags.get(0).getTagId());
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("userId", mUserId);
        values.put("messageType", mMessageType);
        values.put("description", mDescription);
        values.put("timestamp", mTimestamp);
        values.put("picUrl", mPicUrl);
        values.put("geometry", mGeometry);
        values.put("latitude", mLatitude);
        values.put("longitude", mLongitude);
        values.put("altitude", mAltitude);
        values.put("accuracy", mAccuracy);
        values.put("local", mLocal);
        values.put("ownerGroupId", mGroupId);
        values.put("commentCount", mCommentCount);
        values.put("currentState", mCurrentState);
        values.put("displayName", mDisplayname);
        values.put("nearestTown", mNearestTown);

        return values;
    }

    /**
     * Reads the IncidentContract columns by index (referenceMessageId, 3, is not used).
     */
    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        mUserId = cursor.getLong(4);
        mMessageType = cursor.getString(5);
        mDescription = cursor.getString(6);
        mTimestamp = cursor.getString(7);
        mPicUrl = cursor.getString(8);
        mGeometry = cursor.getString(9);
        mLatitude = !cursor.isNull(10) ? cursor.getFloat(10) : null;
        mLongitude = !cursor.isNull(11) ? cursor.getFloat(11) : null;
        mAltitude = cursor.getInt(12);
        mAccuracy = cursor.getFloat(13);
        mLocal = cursor.getInt(14) == 1;
        mGroupId = !cursor.isNull(15) ? cursor.getLong(15) : null;
        mCommentCount = cursor.getInt(16);
        mCurrentState = cursor.getString(17);
        mDisplayname = cursor.getString(18);
        mNearestTown = cursor.getString(19);
    }

    /**
     * The body of a new incident, as the SOS post builds it (ScreenStateReceiver.sendSOS).
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            if (mId != null)
                json.put("clientId", mId);

            if (mServerId != null && mServerId != 0)
                json.put("messageId", mServerId);

            if (!TextUtils.isEmpty(mDescription))
                json.put("description", mDescription);

            if (!TextUtils.isEmpty(mTimestamp)) {
                Calendar gc = GregorianCalendar.getInstance();
                Date date = new SimpleDateFormat(DATE_FORMAT).parse(mTimestamp);
                gc.setTime(date);
                json.put("dateOccurred", ISO8601.fromCalendar(gc));
            }

            if (mLatitude != null && mLatitude != 0.0f)
                json.put("latitude", mLatitude);
            if (mLongitude != null && mLongitude != 0.0f)
                json.put("longitude", mLongitude);
            if (mAltitude != null && mAltitude != 0)
                json.put("altitude", mAltitude);
            if (mAccuracy != null && mAccuracy != 0.0f)
                json.put("accuracy", mAccuracy);

            if (mGroupId != null)
                json.put("ownerGroupId", mGroupId);

            json.put("uploadType", "Mobile");
        } catch (Exception ex) {
            Log.i(TAG, "Error converting Incident to JSONObject" + ex.toString());
        }
        return json;
    }

    /**
     * toJSONObject plus "tags": [{"tagId": server tag id, "values": [TagValue JSON...]}], in the
     * order of getMessageTags and MessageTag.getTagValues, which the server's answer follows.
     */
    public JSONObject toCompleteJSON(Context context) {
        JSONObject json = toJSONObject();
        TagProcessor tagProcessor = new TagProcessor(context);
        TagFieldProcessor tagFieldProcessor = new TagFieldProcessor(context);
        JSONArray tags = new JSONArray();
        try {
            for (MessageTag messageTag : getMessageTags(context)) {
                JSONArray values = new JSONArray();
                for (TagValue tagValue : messageTag.getTagValues(context)) {
                    if (tagValue.getServerTagFieldId() == null || tagValue.getServerTagFieldId() <= 0)
                        tagValue.setServerTagFieldId(tagFieldProcessor.getServerId(tagValue.getTagFieldId()));
                    values.put(tagValue.toJSONObject());
                }
                JSONObject tag = new JSONObject();
                tag.put("tagId", tagProcessor.getServerId(messageTag.getTagId()));
                tag.put("values", values);
                tags.put(tag);
            }
            json.put("tags", tags);
        } catch (JSONException ex) {
            Log.i(TAG, "Error converting Incident to JSONObject" + ex.toString());
        }
        return json;
    }

    /**
     * A missing messageId throws to the caller, which drops the incident.
     */
    @Override
    public void loadJson(JSONObject json) throws JSONException {
        mTags = json.isNull("tags") ? null : json.getJSONArray("tags");
        mServerId = json.isNull("messageId") ? null : json.getLong("messageId");
        if (mServerId == null)
            throw new JSONException("JSON incident missing required 'messageId' field");

        mUserId = json.isNull("userId") ? null : json.getLong("userId");
        mMessageType = json.isNull("messageType") ? null : json.getString("messageType");
        mDescription = json.isNull("description") ? null : json.getString("description");
        mGroupId = json.isNull("ownerGroupId") ? null : json.getLong("ownerGroupId");
        mCommentCount = json.isNull("commentCount") ? null : json.getInt("commentCount");
        mNearestTown = json.isNull("nearestTown") ? null : json.getString("nearestTown");
        mAccuracy = json.isNull("accuracy") ? null : (float) json.getDouble("accuracy");
        mLocal = false;

        mTimestamp = Chat.toLocalDate(json.isNull("dateOccurred") ? null : json.getString("dateOccurred"));
        if (mTimestamp == null)
            mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());

        // GeoJSON: a Point gives the position, [longitude, latitude, altitude]; no altitude reads 0.
        JSONObject geometry = json.isNull("geometry") ? null : json.getJSONObject("geometry");
        if (geometry != null) {
            mGeometry = geometry.toString();
            if (geometry.getString("type").equals("Point")) {
                JSONArray coo = geometry.getJSONArray("coordinates");
                mLongitude = (float) coo.getDouble(0);
                mLatitude = (float) coo.getDouble(1);
                mAltitude = coo.optInt(2);
            }
        }
    }
}
