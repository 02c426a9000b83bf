package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.support.ISO8601;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on an incident: text and/or a media file. rootId is the incident's local id and
 * serverRootId its server id. A downloaded comment's media is described by the JSON text in
 * mediaItem ({"mediaItemId", "mediaType", "mediaSubType", "filePath"}); picUrl is the local file
 * or the media URL once loaded.
 */
public class Comment extends BaseCmoreEntity {
    private static final String TAG = "Comment";

    private Long mRootId;
    private Long mServerRootId;
    private String mDescription;
    private String mTimestamp;
    private String mPicUrl;
    private String mMediaItem;
    private String mDisplayname;
    private Long mUserId;

    public Long getRootId() {
        return mRootId;
    }

    public void setRootId(Long rootId) {
        mRootId = rootId;
    }

    public Long getServerRootId() {
        return mServerRootId;
    }

    public void setServerRootId(Long serverRootId) {
        mServerRootId = serverRootId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public void setPicUrl(String picUrl) {
        mPicUrl = picUrl;
    }

    public String getMediaItem() {
        return mMediaItem;
    }

    /**
     * The server id of the media item, or null when there is none.
     */
    public Long getMediaItemId() {
        try {
            return mMediaItem == null ? null : new JSONObject(mMediaItem).getLong("mediaItemId");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * "Image", "Video" or another media type, or null when there is none.
     */
    public String getMediaItemType() {
        try {
            return mMediaItem == null ? null : new JSONObject(mMediaItem).getString("mediaType");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getDisplayname() {
        return mDisplayname;
    }

    public void setDisplayname(String displayname) {
        mDisplayname = displayname;
    }

    public Long getUserId() {
        return mUserId;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("rootId", mRootId);
        values.put("serverRootId", mServerRootId);
        values.put("description", mDescription);
        values.put("timestamp", mTimestamp);
        values.put("picUrl", mPicUrl);
        values.put("mediaItem", mMediaItem);
        values.put("displayname", mDisplayname);
        values.put("username", mDisplayname);
        values.put("userId", mUserId);

        return values;
    }

    /**
     * Reads the CommentContract columns by index; username (5), messageType (6) and
     * failedUploadCount (11) are not used.
     */
    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        mRootId = cursor.getLong(3);
        mServerRootId = cursor.isNull(4) ? null : cursor.getLong(4);
        mDescription = cursor.getString(7);
        mTimestamp = cursor.getString(8);
        mPicUrl = cursor.getString(9);
        mMediaItem = cursor.getString(10);
        mDisplayname = cursor.getString(12);
        mUserId = cursor.getLong(13);
    }

    /**
     * The media item object is kept as its JSON text.
     */
    @Override
    public void loadJson(JSONObject json) throws JSONException {
        mServerId = json.isNull("messageId") ? null : json.getLong("messageId");
        mServerRootId = json.isNull("rootMessageId") ? null : json.getLong("rootMessageId");
        mUserId = json.isNull("userId") ? null : json.getLong("userId");
        mDescription = json.isNull("description") ? null : json.getString("description");
        mMediaItem = json.isNull("mediaItem") ? null : json.getJSONObject("mediaItem").toString();

        mTimestamp = Chat.toLocalDate(json.isNull("dateOccurred") ? null : json.getString("dateOccurred"));
        if (mTimestamp == null)
            mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }
}
