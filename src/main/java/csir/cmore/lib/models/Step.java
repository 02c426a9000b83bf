/*
 * Represents one workflow transition that links a previous state to a current state within a
 * workflow, keyed by its server id. The state ids are server ids: getCurrentState and
 * getPreviousState look them up in the state content provider by the "serverId" column, and
 * getStepMessages loads MessageStep rows whose stepId equals this step's server id. Data comes in
 * through loadJson or loadEntity and goes out through getContentValues for storage or toJSONObject
 * for upload. State.getNextSteps and getPreviousSteps build Steps from cursors using this class's
 * loadEntity.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import csir.cmore.lib.providers.MessageStepContract;
import csir.cmore.lib.providers.StateContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Step extends BaseCmoreEntity {

    /**
     * Logging tag.
     */
    private static final String TAG = "Step";
    /**
     * Holds a State's server id, not its local row id, because the lookups below match it against
     * the "serverId" column.
     */
    private Long mCurrentStateId;

    private Long mPreviousStateId;


    private Long mWorkflowId;

    public State getCurrentState(Context context) {

        State state = null;
        // A null state id returns null without querying the provider.
        if (mCurrentStateId != null) {
            String selection = "serverId = ?";
            String[] args = {mCurrentStateId.toString()};
            ContentResolver cr = context.getContentResolver();

            Cursor cursor = cr.query(StateContract.STATE_CONTRACT.CONTENT_URI, StateContract.STATE_CONTRACT.PROJECTION, selection, args, "_id ASC");

            try {
                // Only the first row is used; when several rows share a serverId, ordering by _id
                // ascending picks the lowest _id.
                if (cursor.moveToFirst()) {
                    state = new State();
                    state.loadEntity(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return state;
    }

    public State getPreviousState(Context context) {

        State state = null;
        if (mPreviousStateId != null) {
            String selection = "serverId = ?";
            String[] args = {mPreviousStateId.toString()};
            ContentResolver cr = context.getContentResolver();

            Cursor cursor = cr.query(StateContract.STATE_CONTRACT.CONTENT_URI, StateContract.STATE_CONTRACT.PROJECTION, selection, args, "_id ASC");

            try {
                if (cursor.moveToFirst()) {
                    state = new State();
                    state.loadEntity(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return state;
    }

    public List<MessageStep> getStepMessages(Context context) {

        List<MessageStep> messageSteps = new ArrayList<MessageStep>();
        // Message steps are linked by this step's server id, so a step without one gets an empty
        // list and no query is made.
        if (mServerId != null) {
            String selection = "stepId = ?";
            String[] args = {mServerId.toString()};
            ContentResolver cr = context.getContentResolver();

            Cursor cursor = cr.query(MessageStepContract.MESSAGE_STEP_CONTRACT.CONTENT_URI, MessageStepContract.MESSAGE_STEP_CONTRACT.PROJECTION, selection, args, "_id ASC");

            try {
                while (cursor.moveToNext()) {
                    MessageStep messageStep = new MessageStep();
                    // Each row is filled by MessageStep.loadEntity, so MessageStepContract's
                    // projection must match what that method reads.
                    messageStep.loadEntity(cursor);
                    messageSteps.add(messageStep);
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return messageSteps;
    }


    public Long getWorkflowId() {
        return mWorkflowId;
    }

    public Long getCurrentStateId() {
        return mCurrentStateId;
    }

    public Long getPreviousStateId() {
        return mPreviousStateId;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("currentStateId", getCurrentStateId());
        values.put("previousStateId", getPreviousStateId());
        values.put("workflowId", getWorkflowId());

        return values;
    }

    @Override
    public void loadJson(JSONObject json) {

        try {

            mServerId = json.isNull("id") ? null : json.getLong("id");
            if (mServerId == null) {
                // This exception is caught below and only logged; mServerId stays null and the
                // remaining fields keep their previous values.
                throw new JSONException("JSON contact missing required 'id' field");
            }

            mCurrentStateId = json.isNull("currentStateId") ? null : json.getLong("currentStateId");
            mWorkflowId = json.isNull("workflowId") ? null : json.getLong("workflowId");
            // A missing or null field is kept as null rather than 0, so getContentValues stores a
            // null column for it.
            mPreviousStateId = json.isNull("previousStateId") ? null : json.getLong("previousStateId");

        } catch (Exception ex) {
            Log.e(TAG, "Error parsing Interest JSON. " + ex.toString());
        }
    }


    @Override
    public void loadEntity(Cursor cursor) {
        super.loadEntity(cursor);

        // The projection must put workflowId at column 3, currentStateId at 4 and previousStateId
        // at 5; this differs from the key order in getContentValues, and each null column stays
        // null.
        mCurrentStateId = cursor.isNull(4) ? null : cursor.getLong(4);
        mWorkflowId = cursor.isNull(3) ? null : cursor.getLong(3);
        mPreviousStateId = cursor.isNull(5) ? null : cursor.getLong(5);
    }


    @Override
    public JSONObject toJSONObject() {
        JSONObject payload = new JSONObject();

        try {

            // A null or zero server id is left out of the upload.
            if (mServerId != null && mServerId != 0) {
                payload.put("id", mServerId);
            }

            if (mPreviousStateId != null) {
                payload.put("previousStateId", mPreviousStateId);
            }

            if (mCurrentStateId != null) {
                payload.put("currentStateId", mCurrentStateId);
            }

            if (mWorkflowId != null) {
                payload.put("workflowId", mWorkflowId);
            }

            // "uploadType" is always set to "Mobile", even when no other field was added.
            payload.put("uploadType", "Mobile");
        } catch (Exception ex) {
            Log.i(TAG, "Error converting Incident to JSONObject" + ex.toString());
        }

        return payload;
    }

}
