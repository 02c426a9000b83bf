/*
 * Syncs TagShort records, which the server exposes under the share-group API, fetching, posting,
 * patching and deleting them one record at a time. Downloads keep the server's order and drop
 * records without a server id. Uploads and patches report success back through
 * TagShortProcessor.updateUpload, and a NetworkSyncException on one record triggers
 * handleFinalSyncException for it without stopping the batch. The single-record reader throws
 * errors instead of swallowing them.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagShort;
import csir.cmore.lib.process.TagShortProcessor;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagShortActions extends NetworkUtilities {
    private static final String TAG = "TagShortActions";
    public final String mTagShortUrl = mAccountHelper.getBaseUrl() + "/api/ShareGroup/TagShort";

    public TagShortActions(Context context) {
        super(context);
    }

    /**
     * The record is fetched with an equality filter rather than an id path, so the server answers
     * with an array: an empty array or an empty body gives null, and otherwise only the first
     * element is loaded. serverId must not be null, since it is turned into text before the try
     * block.
     */
    public TagShort getTagShort(Long serverId) throws IOException, JSONException {
        String url = mTagShortUrl + "?$filter=id%20eq%20" + serverId.toString();
        try {
            String response = httpGet(url);
            if ((response != null) && (!response.isEmpty())) {
                JSONArray serverTagShorts = new JSONArray(response);
                if (serverTagShorts.length() == 0) {
                    return null;
                }
                TagShort ts = new TagShort();
                ts.loadJson(serverTagShorts.getJSONObject(0));
                return ts;
            }
        } catch (IOException | JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        return null;
    }

    /**
     * A latestServerId above zero restricts the result to larger ids; for example 8 adds
     * "?$filter=id gt 8". A null or empty body gives an empty list.
     */
    public List<TagShort> getTagShorts(long latestServerId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        List<TagShort> newTagShorts = new ArrayList<>();
        String url = mTagShortUrl;
        if (latestServerId > 0) {
            url = url + "?$filter=id%20gt%20" + Long.toString(latestServerId);
        }
        String response = httpGet(url);
        if ((response != null) && (!response.isEmpty())) {
            JSONArray serverTagShorts = new JSONArray(response);
            for (int i = 0; i < serverTagShorts.length(); i++) {
                TagShort tagShort = new TagShort();
                tagShort.loadJson(serverTagShorts.getJSONObject(i));
                if (tagShort.getServerId() != null) {
                    newTagShorts.add(tagShort);
                }
            }
        }
        return newTagShorts;
    }

    /**
     * The response body is parsed as the new server id and linked to the local id; a failure on
     * one record is printed, and the loop moves on to the next.
     */
    public void postTagShorts(List<TagShort> tagShorts) {
        for (TagShort tagShort : tagShorts) {
            try {
                JSONObject postData = tagShort.toJSONObject();
                String response = httpPost(mTagShortUrl, postData.toString());
                if ((response != null) && (!response.isEmpty())) {
                    Long sId = Long.parseLong(response);

                    TagShortProcessor tagValueProcessor = new TagShortProcessor(mContext);
                    tagValueProcessor.updateUpload(tagShort.getId(), sId);
                }
            } catch (NetworkSyncException e) {
                TagShortProcessor tp = new TagShortProcessor(mContext);
                tp.handleFinalSyncException(tagShort.getId());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The URL uses the record's current server id, and only the exact reply "Patched successfully"
     * leads to updateUpload with that same id. Any other reply leaves the record as it was, and a
     * NetworkSyncException routes it to handleFinalSyncException.
     */
    public void patchTagShorts(List<TagShort> tagShorts) {
        for (TagShort tagShort : tagShorts) {
            try {
                JSONObject patchData = tagShort.toJSONObject();
                String patchURL = mTagShortUrl + "/" + tagShort.getServerId();
                String response = httpPatch(patchURL, patchData.toString());
                if (response.equals("Patched successfully")) {
                    TagShortProcessor tagShortProcessor = new TagShortProcessor(mContext);
                    tagShortProcessor.updateUpload(tagShort.getId(), tagShort.getServerId());
                }
            } catch (NetworkSyncException e) {
                TagShortProcessor tp = new TagShortProcessor(mContext);
                tp.handleFinalSyncException(tagShort.getId());

                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * deleteEntities receives the TagShort base URL together with the IdMap list and returns the
     * resulting ids.
     */
    public List<Long> deleteTagShorts(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mTagShortUrl);
    }
}
