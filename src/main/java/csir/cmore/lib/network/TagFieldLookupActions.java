/*
 * Syncs tag field lookups with the server: incremental download by server id, a single fetch,
 * upload of new lookups, patching of existing ones and deletion. After each successful upload or
 * patch, the processor's updateUpload stores the local-to-server id link. A NetworkSyncException
 * on one lookup calls handleFinalSyncException for that lookup, and the batch goes on with the
 * rest.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.process.TagFieldLookupProcessor;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagFieldLookupActions extends NetworkUtilities {
    private static final String TAG = "TagFieldLookupActions";
    public final String mTagFieldLookupUrl = mAccountHelper.getBaseUrl() + "/api/Tag/Field/Lookup";

    public TagFieldLookupActions(Context context) {
        super(context);
    }

    /**
     * Unlike the tag readers, entries are kept in the server's forward order; lookups without a
     * server id are still dropped. The filter is added only when latestServerId is above zero.
     */
    public List<TagFieldLookup> getTagFieldLookups(long latestServerId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        List<TagFieldLookup> newLookups = new ArrayList<>();
        String url = mTagFieldLookupUrl;
        if (latestServerId > 0) {
            url = url + "?$filter=id%20gt%20" + latestServerId;
        }
        String response = httpGet(url);
        if ((response != null) && (!response.isEmpty())) {
            JSONArray serverTagValues = new JSONArray(response);
            for (int i = 0; i < serverTagValues.length(); i++) {
                TagFieldLookup lookup = new TagFieldLookup();
                lookup.loadJson(serverTagValues.getJSONObject(i));
                if (lookup.getServerId() != null) {
                    newLookups.add(lookup);
                }
            }
        }
        return newLookups;
    }

    /**
     * An empty response returns a blank, unloaded lookup, and any exception returns null.
     */
    public TagFieldLookup getTagFieldLookup(long serverId) {
        TagFieldLookup lookup = new TagFieldLookup();
        String url = mTagFieldLookupUrl + "/" + Long.toString(serverId);
        try {
            String response = httpGet(url);
            if ((response != null) && (!response.isEmpty())) {
                lookup.loadJson(new JSONObject(response));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return lookup;
    }

    /**
     * The response body must be a plain number holding the new server id; anything else throws
     * NumberFormatException, which the generic catch prints, leaving that lookup without a server
     * id.
     */
    public void postTagFieldLookups(List<TagFieldLookup> lookups) {
        for (TagFieldLookup lookup : lookups) {
            try {
                JSONObject postData = lookup.toJSONObject();
                String response = httpPost(mTagFieldLookupUrl, postData.toString());
                if ((response != null) && (!response.isEmpty())) {
                    Long sId = Long.parseLong(response);

                    TagFieldLookupProcessor processor = new TagFieldLookupProcessor(mContext);
                    processor.updateUpload(lookup.getId(), sId);
                }
            } catch (NetworkSyncException e) {
                TagFieldLookupProcessor tp = new TagFieldLookupProcessor(mContext);
                tp.handleFinalSyncException(lookup.getId());

                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each lookup is patched at its own server-id URL, so it must already have a server id. Only
     * the exact body "Patched successfully" counts as success, and it re-records the existing
     * server id through updateUpload. Any other body leaves the local record as it was.
     */
    public void patchTagFieldLookups(List<TagFieldLookup> lookups) {
        for (TagFieldLookup lookup : lookups) {
            try {
                JSONObject patchData = lookup.toJSONObject();
                String patchURL = mTagFieldLookupUrl + "/" + lookup.getServerId();
                String response = httpPatch(patchURL, patchData.toString());
                if (response.equals("Patched successfully")) {
                    TagFieldLookupProcessor processor = new TagFieldLookupProcessor(mContext);
                    processor.updateUpload(lookup.getId(), lookup.getServerId());
                }
            } catch (NetworkSyncException e) {
                TagFieldLookupProcessor tp = new TagFieldLookupProcessor(mContext);
                tp.handleFinalSyncException(lookup.getId());

                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The base lookup URL is passed to deleteEntities, which handles the IdMap list and builds the
     * returned ids.
     */
    public List<Long> deleteTagFieldLookups(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mTagFieldLookupUrl);
    }
}
