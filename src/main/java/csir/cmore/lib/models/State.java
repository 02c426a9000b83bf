/*
 * Represents one workflow state, identified by its server id, with a name, a description and an
 * end-state flag. getNextSteps and getPreviousSteps query the step content provider with that
 * server id, matched against previousStateId or currentStateId, and turn each row into a Step
 * through Step.loadEntity, in _id order. loadJson fills the state from server JSON before
 * getContentValues stores it, loadEntity reads it back from a cursor, and toJSONObject builds the
 * upload payload. Both step queries return an empty list without querying when the server id is
 * null.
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

public class State extends BaseCmoreEntity {

    /**
     * Logging tag.
     */
    private static final String TAG = "State";

    /**
     * After loadEntity or loadJson this is never null, because a missing value becomes false; it
     * is null only on a State that has not been loaded.
     */
    private Boolean mEndState;

    private String mName;

    private String mDescription;

    /**
     * @return the mEndState
     */
    public Boolean getEndState() {
        return mEndState;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }


    public List<Step> getNextSteps(Context context){
        List<Step> nextSteps = new ArrayList<Step>();
        // Steps are linked by the state's server id, so with no server id nothing is queried and
        // the list stays empty.
        if (mServerId != null) {

            String selection = "previousStateId = ?";
            String[] args = {mServerId.toString()};

            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(StepContract.STEP_CONTRACT.CONTENT_URI, StepContract.STEP_CONTRACT.PROJECTION, selection, args, "_id ASC");

            try {
                // Each row is read by Step.loadEntity, so StepContract's projection must give it
                // workflowId, currentStateId and previousStateId at columns 3, 4 and 5.
                while (cursor.moveToNext()) {
                    Step step = new Step();
                    step.loadEntity(cursor);
                    nextSteps.add(step);
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return nextSteps;
    }

    public List<Step> getPreviousSteps(Context context){
        List<Step> nextSteps = new ArrayList<Step>();
        if (mServerId != null) {

            // Matches steps whose currentStateId is this state, that is steps that lead into it.
            String selection = "currentStateId = ?";
            String[] args = {mServerId.toString()};

            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(StepContract.STEP_CONTRACT.CONTENT_URI, StepContract.STEP_CONTRACT.PROJECTION, selection, args, "_id ASC");

            try {
                while (cursor.moveToNext()) {
                    Step step = new Step();
                    step.loadEntity(cursor);
                    nextSteps.add(step);
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return nextSteps;
    }

    /**
     * Returns the values of this state for storing in the database.
     * This method should be called after {@link State#loadJson(JSONObject)}
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("description", getDescription());
        values.put("endState", getEndState());
        values.put("name", getName());

        return values;
    }

    /**
     * Initialises the state from the values in a cursor.
     * @param cursor Data source.
     */
    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        int colIndex = 3;

        // Column 3 holds the end-state flag; a null column gives false, and any nonzero integer
        // gives true.
        mEndState = !cursor.isNull(colIndex) && cursor.getInt(colIndex) != 0;
        // The pre-increment moves to column 4 for the name, and the next line moves to column 5
        // for the description.
        mName = cursor.isNull(++colIndex)? null : cursor.getString(colIndex);
        mDescription = cursor.isNull(++colIndex)? null : cursor.getString(colIndex);
    }
    @Override
    public void loadJson(JSONObject json) {

        try {
            mServerId = json.isNull("id")? null: json.getLong("id");
            if (mServerId == null){
                // This exception is caught below and only logged, so callers see no error;
                // mServerId stays null and the other fields keep their old values.
                throw new JSONException("JSON contact missing required 'id' field");
            }
            // A missing or null "endState" is stored as false.
            mEndState = json.isNull("endState")? false: json.getBoolean("endState");
            mName = json.isNull("name")? null : json.getString("name");
            mDescription = json.isNull("description")? null : json.getString("description");
        }
        catch (Exception ex) {
            Log.e(TAG, "Error parsing Interest JSON. " + ex.toString());
        }
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject payload = new JSONObject();

        try {

            if (mServerId != null && mServerId != 0) {
                payload.put("id", mServerId);
            }

            if (!TextUtils.isEmpty(mName)) {
                payload.put("name", mName);
            }

            if (!TextUtils.isEmpty(mDescription)) {
                payload.put("description", mDescription);
            }

            // This is non-null after any load, so a loaded state sends "endState" as false rather
            // than leaving it out.
            if (mEndState != null) {
                payload.put("endState", mEndState);
            }

            payload.put("uploadType", "Mobile");
        }
        catch (Exception ex) {
            Log.i(TAG, "Error converting Incident to JSONObject" + ex.toString());
        }

        return payload;
    }

}
