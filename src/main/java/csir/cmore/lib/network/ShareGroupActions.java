/*
 * Wraps the server's share-group and message-access endpoints for one account: it lists share
 * groups, reads which users and groups can access a message, and shares a message with a group or
 * removes it from one. Each action has a blocking form built on httpGet and an asyncable form that
 * returns the okhttp Call from httpAsyncableGet. The blocking readers parse the JSON array
 * response into a list of raw JSONObjects, and the blocking share and remove calls ignore the
 * response body. Every URL is built from templates that capture the account's base URL when the
 * instance is created.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The field initializers below run only after the NetworkUtilities constructor returns, so each
 * URL template holds the base URL as it was at construction; a later change of base URL needs a
 * new instance.
 */
public class ShareGroupActions extends NetworkUtilities {
    private static final String TAG = "StateActions";
    /**
     * The OData filter asks the server to leave out share groups whose groupSubType equals
     * Context.
     */
    private String shareGroupURL = mAccountHelper.getBaseUrl() + "/api/ShareGroup?$filter=groupSubType%20ne%27Context%27";
    /**
     * Filled with a message id and a sub-path, so messageId 42 with "Access" gives base +
     * "/api/Message(42)/Access".
     */
    private String messageURL = mAccountHelper.getBaseUrl() + "/api/Message(%d)/%s";
    /**
     * Both action templates take the message id first and the share group id second, so the
     * argument order of String.format must match.
     */
    private String shareActionURL = mAccountHelper.getBaseUrl() + "/api/Message(%d)/ShareWithShareGroup(%d)";
    private String removeActionURL = mAccountHelper.getBaseUrl() + "/api/Message(%d)/RemoveFromShareGroup(%d)";

    public ShareGroupActions(Context context) {
        super(context);
    }

    public Call asyncableGetShareGroups() throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        return httpAsyncableGet(shareGroupURL);
    }

    /**
     * A null or empty response gives an empty list rather than an error, while a body that is not
     * a JSON array throws JSONException. Each array element is returned as it stands, with no
     * model mapping.
     */
    public List<JSONObject> getUserWithAccess(long messageId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        List<JSONObject> newInterests = new ArrayList<>();
        String url = String.format(messageURL, messageId, "UserAccess");
        String response = httpGet(url);
        if ((response != null) && (!response.isEmpty())) {
            JSONArray states = new JSONArray(response);
            for (int i = 0; i < states.length(); i++) {
                newInterests.add(states.getJSONObject(i));
            }
        }
        return newInterests;
    }

    /**
     * Builds the same URL as getUserWithAccess but returns the Call without reading or parsing a
     * response, leaving that to the caller.
     */
    public Call asyncableGetUserWithAccess(long messageId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        String url = String.format(messageURL, messageId, "UserAccess");
        return httpAsyncableGet(url);
    }

    /**
     * Same parsing as getUserWithAccess, but against the message's "Access" sub-path, which lists
     * groups rather than users.
     */
    public List<JSONObject> getGroupsWithAccess(long messageId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        List<JSONObject> newInterests = new ArrayList<>();
        String url = String.format(messageURL, messageId, "Access");
        String response = httpGet(url);
        if ((response != null) && (!response.isEmpty())) {
            JSONArray states = new JSONArray(response);
            for (int i = 0; i < states.length(); i++) {
                newInterests.add(states.getJSONObject(i));
            }
        }
        return newInterests;
    }

    public Call asyncableGetGroupsWithAccess(long messageId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        String url = String.format(messageURL, messageId, "Access");
        return httpAsyncableGet(url);
    }


    /**
     * The share is sent as a GET and its response is discarded, so success is known only from the
     * absence of an exception.
     */
    public void shareWithShareGroup(long messageId, long shareGroupId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        String url = String.format(shareActionURL, messageId, shareGroupId);
        httpGet(url);
    }

    public Call asyncableShareWithShareGroup(long messageId, long shareGroupId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        String url = String.format(shareActionURL, messageId, shareGroupId);
        return httpAsyncableGet(url);
    }

    /**
     * Mirrors shareWithShareGroup on the removal endpoint; the response is discarded here too.
     */
    public void removeFromShareGroup(long messageId, long shareGroupId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        String url = String.format(removeActionURL, messageId, shareGroupId);
        httpGet(url);
    }

    public Call asyncableRemoveFromShareGroup(long messageId, long shareGroupId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        String url = String.format(removeActionURL, messageId, shareGroupId);
        return httpAsyncableGet(url);
    }
}
