/*
 * Downloads workflow steps incrementally: the caller passes the highest step server id it already
 * has, and the server is asked only for steps with a larger id. Each element of the JSON array
 * response becomes a Step model, in the server's order.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import csir.cmore.lib.models.Step;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StepActions extends NetworkUtilities {
    private static final String TAG = "StateActions";
    private String mStepUrl = mAccountHelper.getBaseUrl() + "/api/workflow/step";

    public StepActions(Context context) {
        super(context);
    }

    /**
     * A latestServerId of zero or less skips the filter and fetches every step; for example 12
     * adds "?$filter=id gt 12". An empty or null body gives an empty list, and a body that is not
     * a JSON array throws JSONException.
     */
    public List<Step> getSteps(long latestServerId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        List<Step> newInterests = new ArrayList<>();
        String url = mStepUrl;
        if (latestServerId > 0) {
            url = url + "?$filter=id%20gt%20" + Long.toString(latestServerId);
        }
        String response = httpGet(url);
        if ((response != null) && (!response.isEmpty())) {
            JSONArray states = new JSONArray(response);
            for (int i = 0; i < states.length(); i++) {
                Step interest = new Step();
                interest.loadJson(states.getJSONObject(i));
                newInterests.add(interest);
            }
        }
        return newInterests;
    }
}
