/*
 * Represents a workflow with a name and a message type, loaded from server JSON or a local row and
 * written back out as ContentValues or JSON for upload. Its steps are not loaded with it: getSteps
 * queries the step content provider for rows whose workflowId equals this entity's local id the
 * first time it is called, and then keeps that list.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.StepContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Workflow extends BaseCmoreEntity {

    private final static String TAG = "Workflow";
    private String mName;
    private String mMessageType;

    public Workflow() {
        super();
    }

    public String getName() {
        return mName;
    }

    /**
     * Cached steps; null means they have not been loaded yet.
     */
    private List<Step> mSteps;
    public String getMessageType() {
        return mMessageType;
    }


    /**
     * Needs a non-null local id (mId), since it is turned into the query argument. Steps come back
     * ordered by ascending _id. When the provider returns a null cursor, an empty list is returned
     * without caching, so the next call queries again. Once the list is cached, later changes to
     * step rows are not seen by this object.
     */
    public List<Step> getSteps(Context context) {
        if (mSteps == null) {   // lazy load steps
            String selection = "workflowId = ?";
            String[] args = new String[1];
            args[0] = mId.toString();
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(
                    StepContract.STEP_CONTRACT.CONTENT_URI,
                    StepContract.STEP_CONTRACT.PROJECTION,
                    selection,
                    args,
                    "_id ASC");    // lowest id first
            if (cursor == null) {
                return new ArrayList<>();
            }

            mSteps = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    Step step = new Step();
                    step.loadEntity(cursor);
                    mSteps.add(step);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return mSteps;
    }

    /**
     * Builds a ContentValues object from the fields of this entity.
     *
     * @return A contentvalues object from the given entity.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("messageType", getMessageType());
        values.put("name", getName());

        return values;
    }

    @Override
    public void loadJson(JSONObject jo) {
        try {
            // jo is not null-checked here, so a null object causes an exception that the catch
            // only logs. A missing id throws and is logged too, leaving name and message type
            // unchanged.
            mServerId = jo.isNull("id") ? null : jo.getLong("id");
            if (mServerId == null) {
                throw new JSONException(
                        "JSON contact missing required 'id' field");
            }

            mName = jo.isNull("name") ? null : jo.getString("name");
            mMessageType = jo.isNull("messageType") ? null : jo.getString("messageType");

        } catch (Exception ex) {
            Log.e(TAG, "Error parsing Interest JSON. " + ex.toString());
        }

    }

    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);
        // Local columns 3 and 4 hold the name and message type, after the parent's columns.
        mMessageType = cursor.isNull(4) ? null : cursor.getString(4);
        mName = cursor.isNull(3) ? null : cursor.getString(3);
    }

    @Override
    public JSONObject toJSONObject() {

        JSONObject obj = new JSONObject();
        try {
            // The id is sent only when it is non-zero, the name only when it is non-empty, and the
            // message type only when it is non-null. uploadType is always "Mobile".
            if (mServerId != null && mServerId != 0)
                obj.put("id", mServerId);
            if (!TextUtils.isEmpty(mName)) {
                obj.put("name", mName);
            }
            if (mMessageType != null) {
                obj.put("messageType", mMessageType);
            }
            obj.put("uploadType", "Mobile");

        } catch (Exception ex) {
            Log.i(TAG, "Error converting Incident to JSONObject" + ex.toString());
        }
        return obj;
    }
}
