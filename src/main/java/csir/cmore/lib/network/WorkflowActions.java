/*
 * Fetches workflows from /api/Workflow and parses each JSON array element into a Workflow. A
 * positive latestServerId, say 7, adds "?$filter=id gt 7" so only newer workflows come back; 0 or
 * less fetches all of them.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import csir.cmore.lib.models.Workflow;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WorkflowActions extends NetworkUtilities {
    private static final String TAG = "WorkflowActions";

    private String mWorkflowUrl = mAccountHelper.getBaseUrl() + "/api/Workflow";

    public WorkflowActions(Context context) {
        super(context);
    }

    public List<Workflow> getWorkflows(long latestServerId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {

        ArrayList<Workflow> newMessageStep = new ArrayList<>();
        String url = mWorkflowUrl;

        if (latestServerId > 0) {
            url += "?$filter=id%20gt%20" + Long.toString(latestServerId);
        }

        // Network, authentication and JSON errors propagate to the caller, while a null or empty
        // body yields an empty list rather than an error.
        String jsonText = httpGet(url);

        if (jsonText != null && !jsonText.isEmpty()) {

            JSONArray workflows = new JSONArray(jsonText);

            for (int i = 0; i < workflows.length(); i++) {
                Workflow step = new Workflow();
                // Every parsed element is kept regardless of its contents.
                step.loadJson(workflows.getJSONObject(i));
                newMessageStep.add(step);
            }

        }
        return newMessageStep;
    }
}
