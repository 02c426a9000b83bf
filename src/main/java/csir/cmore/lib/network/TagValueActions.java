/*
 * Exchanges tag values with the server's /api/Message/TagValue endpoint, turning JSON arrays into
 * TagValue objects and sending local ones back. Reads build OData-style $filter query strings and
 * go through the inherited httpGet. Uploads go one item at a time through httpPost or httpPatch.
 * The outcome of each upload is written back locally through TagValueProcessor: updateUpload on
 * success, or handleFinalSyncException on a NetworkSyncException. getTagValue catches every error
 * and returns null, while getTagValues lets its failures propagate to the caller.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.TagValueProcessor;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagValueActions extends NetworkUtilities {

    private static final String TAG = "TagValueActions";

    /**
     * Field initializers run after super(context) returns, so mAccountHelper is read only once the
     * NetworkUtilities constructor has finished.
     */
    public final String mTagValueUrl = mAccountHelper.getBaseUrl()
            + "/api/Message/TagValue";

    public TagValueActions(Context context) {
        super(context);
    }

    /**
     * %20 is an encoded space, so serverId 42 gives "?$filter=id eq 42". serverId must be non-null
     * because toString runs before the try. Only the first array element is loaded, and any
     * failure in the request or parsing yields null.
     */
    public TagValue getTagValue(Long serverId) {
        TagValue entity = null;

        String url = mTagValueUrl + "?$filter=id%20eq%20"
                + serverId.toString();

        try {
            String jsonText = httpGet(url);
            if (jsonText != null && !jsonText.isEmpty()) {
                JSONArray serverTagValues = new JSONArray(jsonText);
                if (serverTagValues.length() > 0) {
                    entity = new TagValue();
                    entity.loadJson(serverTagValues.getJSONObject(0));
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return entity;
    }

    public List<TagValue> getTagValues(long latestServerId) throws AuthenticatorException,
            NetworkSyncException, OperationCanceledException, IOException, JSONException {
        ArrayList<TagValue> newTagValues = new ArrayList<>();
        String url = mTagValueUrl + "?$filter=";

        // With latestServerId 100 the query asks for ids above 100. At 0 or below it instead
        // fetches by messageTagId, starting at the first server id that MessageTagProcessor
        // reports.
        if (latestServerId > 0) {
            url += "id%20gt%20" + Long.toString(latestServerId);
        } else {
            long firstServerId = new MessageTagProcessor(mContext).getFirstServerId();
            url += "messageTagId%20ge%20" + firstServerId;
        }

        String jsonText = httpGet(url);

        if (jsonText != null && !jsonText.isEmpty()) {

            JSONArray serverTagValues = new JSONArray(jsonText);

            for (int i = 0; i < serverTagValues.length(); i++) {
                TagValue tagValue = new TagValue();
                tagValue.loadJson(serverTagValues.getJSONObject(i));

                // Entries whose JSON produced no server id are dropped from the result.
                if (tagValue.getServerId() != null) {
                    newTagValues.add(tagValue);
                }
            }

        }
        return newTagValues;
    }

    /**
     * Each item is tried on its own, so one failure does not stop the rest. The POST response body
     * is parsed as the new server id. A non-numeric body throws NumberFormatException, which the
     * generic catch only prints, leaving the row unchanged.
     */
    public void postTagValues(List<TagValue> tagValues) {

        for (TagValue tagValue : tagValues) {
            try {
                JSONObject postData = tagValue.toJSONObject();

                String serverIdString = httpPost(mTagValueUrl, postData.toString());
                if (serverIdString != null && !serverIdString.isEmpty()) {

                    Long sId = Long.parseLong(serverIdString);
                    TagValueProcessor tagValueProcessor = new TagValueProcessor(mContext);
                    tagValueProcessor.updateUpload(tagValue.getId(), sId);
                }
            } catch (NetworkSyncException ex) {
                TagValueProcessor tp = new TagValueProcessor(mContext);
                tp.handleFinalSyncException(tagValue.getId());
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void patchTagValues(List<TagValue> tagValues) {
        for (TagValue tagValue : tagValues) {
            try {
                JSONObject patchData = tagValue.toJSONObject();

                // Updates go to the entity's server id path. Only the exact body "Patched
                // successfully" counts as success, and any other reply leaves the row as it is. A
                // null response would throw inside equals and end in the generic catch.
                String response = httpPatch(mTagValueUrl + "/" + tagValue.getServerId(), patchData.toString());
                if (response.equals("Patched successfully")) {
                    TagValueProcessor tagValueProcessor = new TagValueProcessor(mContext);
                    tagValueProcessor.updateUpload(tagValue.getId(), tagValue.getServerId());
                }

            } catch (NetworkSyncException ex) {
                TagValueProcessor tp = new TagValueProcessor(mContext);
                tp.handleFinalSyncException(tagValue.getId());
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Delegates to the inherited deleteEntities with this endpoint and returns its list unchanged.
     */
    public List<Long> deleteTagValues(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mTagValueUrl);
    }
}
