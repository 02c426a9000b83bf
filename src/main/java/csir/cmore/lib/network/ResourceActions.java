/*
 * Fetches, creates and deletes feed resources on the server through the inherited request methods.
 * JSON replies become Resource objects, and upload results are written back to local storage
 * through ResourceProcessor. The resource endpoint is fixed at construction from the account's
 * base URL; single messages and region lookups use other endpoints under the same base.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.Context;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Resource;
import csir.cmore.lib.process.ResourceProcessor;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceActions extends NetworkUtilities {

    private static final String TAG = "ResourceActions";
    private final String mResourceUrl;

    public ResourceActions(Context context) {
        super(context);
        // Built once, so later changes to the base URL do not reach this instance.
        mResourceUrl = mAccountHelper.getBaseUrl() + "/api/v2/messages/resources/for_feed";
    }

    /**
     * Fetches resources newer than latestServerId, or all of them when it is 0 or less. The query
     * asks for newest first and the loop walks the array backwards, so the list comes back oldest
     * first. Entries that fail to parse are skipped. Example: 57 gives
     * ?$filter=id%20gt%2057&$orderby=id%20desc.
     */
    public List<Resource> getResources(long latestServerId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        List<Resource> newresources = new ArrayList<>();

        String url = mResourceUrl + "?";
        if (latestServerId > 0) {
            url += "$filter=id%20gt%20" + Long.toString(latestServerId) + "&";
        }

        url += "$orderby=id%20desc"; //most recent first

        String response = httpGet(url);
        UserProcessor up = new UserProcessor(mContext);

        if (response != null && !response.isEmpty()) {
            JSONArray serverResources = new JSONArray(response);
            for (int i = serverResources.length() - 1; i >= 0; i--) {
                try {
                    Resource resource = new Resource();
                    resource.loadJson(serverResources.getJSONObject(i));
                    newresources.add(resource);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return newresources;
    }

    /**
     * Returns the resource with its display name taken from the local user whose server id matches
     * the resource's user id. Any failure is logged. Null is returned only if the failure comes
     * before the Resource is created.
     */
    public Resource getResource(long serverId) {
        String url = mResourceUrl + "/" + Long.toString(serverId);

        Resource resource = null;
        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {
                resource = new Resource();
                resource.loadJson(new JSONObject(response));
                resource.setDisplayname(new UserProcessor(mContext).findByServerId(resource.getUserId()).getDisplayName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resource;
    }

    /**
     * Each resource is posted on its own, and the reply is read as its new server id, which is
     * stored with status uploaded. A NetworkSyncException, from a 4xx or 5xx reply, hands the row
     * to handleFinalSyncException. Other failures are only logged and leave the row unchanged.
     */
    public void postResource(List<Resource> resources) {
        for (Resource resource : resources) {
            try {
                JSONObject postData = resource.toJSONObject();
                String response = httpPost(mResourceUrl, postData.toString());

                //update local server id and status
                if (response != null && !response.isEmpty()) {
                    Long sId = Long.parseLong(response);
                    ContentValues values = new ContentValues();
                    values.put("syncStatus", "uploaded");
                    values.put("serverId", sId);

                    ResourceProcessor cp = new ResourceProcessor(mContext);
                    cp.update(resource.getId(), values);
                }
            } catch (NetworkSyncException e) {
                ResourceProcessor cp = new ResourceProcessor(mContext);
                cp.handleFinalSyncException(resource.getId());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public List<Long> deleteResources(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mResourceUrl);
    }

    public Resource getMessage(Long messageId) {
        Resource message = null;

        String url = mAccountHelper.getBaseUrl() + "/api/message/" + messageId.toString();

        try {
            String response = httpGet(url);

            if (!response.isEmpty()) {
                JSONObject jsonMessage = new JSONObject(response);
                message = new Resource();
                message.loadJson(jsonMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }


    /**
     * Returns the name of the region that holds the point. It returns an empty string when the
     * server answers with nothing or the literal null, or when the call fails.
     */
    public String getRegion(float lat, float lng) {
        String region = "";

        String url = mAccountHelper.getBaseUrl() + "/api/region/find?latitude=" + lat + "&longitude=" + lng;

        try {
            String response = httpGet(url);

            if (!response.isEmpty() && !response.equals("null")) {
                JSONObject jsonRegion = new JSONObject(response);
                region = jsonRegion.getString("name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return region;
    }
}
