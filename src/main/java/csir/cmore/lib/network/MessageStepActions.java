/*
 * Fetches message steps from the /api/Message/Step endpoint, either as a batch for syncing or as a
 * single step by id, and parses each JSON element into a MessageStep.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.models.MessageStep;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageStepActions extends NetworkUtilities{

    private static final String TAG = "StateActions";

    private String mMessageStepUrl = mAccountHelper.getBaseUrl() + "/api/Message/Step";

    public MessageStepActions(Context context) {
        super(context);
    }

    // Get Message Steps
    public List<MessageStep> getMessageSteps(long latestServerId) throws
            AuthenticatorException, NetworkSyncException,
            OperationCanceledException, IOException, JSONException {

        // HTTP Get Request
        ArrayList<MessageStep> newMessageStep = new ArrayList<>();

        String url = mMessageStepUrl + "?$filter=";

        // With a positive latestServerId only steps with a higher id are requested: 42 gives
        // ?$filter=id%20gt%2042. Otherwise the filter asks for steps whose messageId is at or
        // above the value IncidentProcessor.getFirstServerId returns.
        if(latestServerId > 0) {
            url += "id%20gt%20" + Long.toString(latestServerId);
        } else {
            IncidentProcessor ip = new IncidentProcessor(mContext);
            url += "messageId%20ge%20" + ip.getFirstServerId();
        }
        String response = httpGet(url);

        // Parsing List of Message Steps

        JSONArray states;
        // A null or empty response gives an empty list; a malformed element throws JSONException
        // out of the method.
        if(response != null && !response.isEmpty()) {
            states = new JSONArray(response);

            for(int i = 0; i < states.length(); i++) {
                MessageStep messageStep = new MessageStep();
                messageStep.loadJson(states.getJSONObject(i));
                newMessageStep.add(messageStep);
            }
        }
        return newMessageStep;
    }

    public MessageStep getMessageStep(Long serverId) {
        String url = mMessageStepUrl + "?$filter=id%20eq%20" + serverId.toString();
        try {
            String response = httpGet(url);
            if(response != null && !response.isEmpty()) {
                JSONArray serverMessageStep = new JSONArray (response);
                MessageStep mStep = new MessageStep();
                // Only the first element of the filtered array is used. An empty array makes
                // getJSONObject(0) throw, which the catch turns into a null return, as it does for
                // any request failure.
                mStep.loadJson(serverMessageStep.getJSONObject(0));

                return mStep;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }
}
