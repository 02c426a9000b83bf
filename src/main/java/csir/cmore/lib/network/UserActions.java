/*
 * Downloads public user profiles from /api/v2/users/public_profiles and parses each array element
 * into a User. When latestServerId is positive, the request adds "?$filter=id gt N" so only newer
 * profiles arrive; at 0 or below the whole list is fetched. Errors from the request or JSON
 * parsing propagate, and a null or empty body returns an empty list.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import csir.cmore.lib.models.User;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserActions extends NetworkUtilities {

    private static final String TAG = "UserActions";

    private String mUserUrl = mAccountHelper.getBaseUrl() + "/api/v2/users";


    public UserActions(Context context) {
        super(context);
    }

    public List<User> getUsers(long latestServerId) throws AuthenticatorException,
            NetworkSyncException, OperationCanceledException, IOException, JSONException {

        ArrayList<User> newUsers = new ArrayList<>();

        String url = mUserUrl + "/public_profiles";

        if (latestServerId > 0) {
            url += "?$filter=id%20gt%20" + Long.toString(latestServerId);
        }

        String jsonText = httpGet(url);

        if (jsonText != null && !jsonText.isEmpty()) {
            JSONArray arr = new JSONArray(jsonText);

            for (int i = 0; i < arr.length(); i++) {
                User user = new User();
                user.loadJson(arr.getJSONObject(i));
                // Unlike the tag value fetch, every element is kept, including ones without a
                // server id.
                newUsers.add(user);
            }
        }

        return newUsers;
    }
}
