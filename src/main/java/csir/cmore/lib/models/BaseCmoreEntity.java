package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;

import csir.cmore.lib.CmoreConstants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every model: the local row id, the server id and the sync status, stored in the first
 * three columns of every contract (BaseContract.NUM_ID, NUM_SERVERID, NUM_SYNCSTATUS).
 * Serializable so that picked entities can travel in Intent extras.
 */
public abstract class BaseCmoreEntity implements Serializable {

    /**
     * Format of every timestamp stored locally; the server exchanges ISO-8601 instead.
     */
    public static final String DATE_FORMAT = CmoreConstants.LOCAL_DATE_FORMAT;

    protected Long mId;
    protected Long mServerId;
    protected String mSyncStatus;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public Long getServerId() {
        return mServerId;
    }

    public String getSyncStatus() {
        return mSyncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        mSyncStatus = syncStatus;
    }

    /**
     * The local id is left out, so that the values can be inserted as a new row as well as
     * update an existing one.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("serverId", mServerId);
        values.put("syncStatus", mSyncStatus);
        return values;
    }

    /**
     * A NULL server id reads as 0.
     */
    public void loadEntity(Cursor cursor) {
        mId = cursor.getLong(0);
        mServerId = cursor.getLong(1);
        mSyncStatus = cursor.getString(2);
    }

    public JSONObject toJSONObject() {
        return new JSONObject();
    }

    public abstract void loadJson(JSONObject json) throws JSONException;
}
