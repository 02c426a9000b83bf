/*
 * Downloads workflow states from the server and turns each element of the returned JSON array into
 * a State model. Passing the highest server id already held limits the download to newer states,
 * and passing zero or less fetches them all. Results keep the order in which the server sent them.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import csir.cmore.lib.models.State;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StateActions extends NetworkUtilities {
    private static final String TAG = "StateActions";
    private String mStateUrl = mAccountHelper.getBaseUrl() + "/api/workflow/state";

    public StateActions(Context context) {
        super(context);
    }

    /**
     * With latestServerId 57 the URL gains "?$filter=id gt 57" (encoded), so only states with a
     * larger id come back; with 0 the whole list is fetched. A null or empty response yields an
     * empty list, and each element is loaded through State.loadJson.
     */
    public List<State> getStates(long latestServerId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        List<State> newInterests = new ArrayList<>();
        String url = mStateUrl;
        if (latestServerId > 0) {
            url = url + "?$filter=id%20gt%20" + Long.toString(latestServerId);
        }
        String response = httpGet(url);
        if ((response != null) && (!response.isEmpty())) {
            JSONArray states = new JSONArray(response);
            for (int i = 0; i < states.length(); i++) {
                State interest = new State();
                interest.loadJson(states.getJSONObject(i));
                newInterests.add(interest);
            }
        }
        return newInterests;
    }

}
