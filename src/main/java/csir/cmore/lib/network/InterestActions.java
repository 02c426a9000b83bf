/*
 * Downloads interests from the server's interest endpoint and turns each JSON element into an
 * Interest model, writing nothing locally.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import csir.cmore.lib.models.Interest;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InterestActions extends NetworkUtilities {

    private static final String TAG = "InterestActions";
    private String mInterestUrl = mAccountHelper.getBaseUrl() + "/api/interest";

    public InterestActions(Context context) {super(context); }

    public List<Interest> getInterests(long latestServerId) throws AuthenticatorException,
            NetworkSyncException, OperationCanceledException, IOException, JSONException {

        // HTTP Get Request
        ArrayList<Interest> newInterests = new ArrayList<>();
        String url = mInterestUrl;

        // A filter is added only for a positive latestServerId: 42 gives
        // /api/interest?$filter=messageId%20gt%2042. Otherwise every interest is requested. Unlike
        // incident downloads, one malformed element throws JSONException out of the method, so no
        // list is returned.
        if(latestServerId > 0) {
            url += "?$filter=messageId%20gt%20" + Long.toString(latestServerId);
        }

        String response = httpGet(url);

        // Parsing List of Interests
        JSONArray interests;
        if(response != null && !response.isEmpty()) {
            interests = new JSONArray(response);

            for(int i = 0; i < interests.length(); i++) {
                Interest interest = new Interest();
                interest.loadJson(interests.getJSONObject(i));
                newInterests.add(interest);
            }
        }
        return newInterests;
    }
}
