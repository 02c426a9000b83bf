/*
 * Syncs tag domains, tags and tag fields with the server in both directions. The list readers
 * fetch records with a server id above a given one, while the single readers fetch one record by
 * server id and return null on failure instead of throwing. The post methods upload local records
 * one at a time and hand the server-assigned id to the matching processor through updateUpload, so
 * the local row is linked to its server copy. Deletes go through the shared deleteEntities helper
 * with the endpoint for each type.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.process.TagDomainProcessor;
import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagActions extends NetworkUtilities {
    private static final String TAG = "TagActions";
    public final String mTagDomainUrl = mAccountHelper.getBaseUrl() + "/api/Tag/Domain";
    public final String mTagUrl = mAccountHelper.getBaseUrl() + "/api/Tag";
    public final String mTagFieldUrl = mAccountHelper.getBaseUrl() + "/api/Tag/Field";

    public TagActions(Context context) {
        super(context);
    }

    /**
     * Only entries whose loaded server id is non-null are kept, so an element without an id is
     * dropped silently. A latestServerId of zero or less fetches every domain.
     */
    public List<TagDomain> getTagDomains(long latestServerId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        List<TagDomain> tagDomains = new ArrayList<>();
        String url = mTagDomainUrl;
        if (latestServerId > 0) {
            url = url + "?$filter=id%20gt%20" + Long.toString(latestServerId);
        }
        String response = httpGet(url);
        if ((response != null) && (!response.isEmpty())) {
            JSONArray serverTagDomains = new JSONArray(response);
            // Domains are read from the last array entry to the first
            for (int i = serverTagDomains.length() - 1; i >= 0; i--) {
                TagDomain tagDomain = new TagDomain();
                tagDomain.loadJson(serverTagDomains.getJSONObject(i));
                // loadJson leaves the server id null when the element carries none, and such a
                // domain cannot be matched to a server record later.
                if (tagDomain.getServerId() != null) {
                    tagDomains.add(tagDomain);
                }
            }
        }
        return tagDomains;
    }

    /**
     * Every failure, including a network or parse error, is caught and printed, so callers get
     * null both when the request fails and when the response body is empty.
     */
    public TagDomain getTagDomain(long serverId) {
        TagDomain tagDomain = null;
        String url = mTagDomainUrl + "/" + Long.toString(serverId);
        try {
            String response = httpGet(url);
            if ((response != null) && (!response.isEmpty())) {
                tagDomain = new TagDomain();
                tagDomain.loadJson(new JSONObject(response));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tagDomain;
    }

    /**
     * Works like getTagDomains: the filter keeps ids above latestServerId, entries are read in
     * reverse array order, and tags without a server id are skipped.
     */
    public List<Tag> getTags(long latestServerId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        List<Tag> newTags = new ArrayList<>();
        String url = mTagUrl;
        if (latestServerId > 0) {
            url = url + "?$filter=id%20gt%20" + Long.toString(latestServerId);
        }
        String response = httpGet(url);
        if ((response != null) && (!response.isEmpty())) {
            JSONArray serverTags = new JSONArray(response);
            // Tags are read from the last array entry to the first
            for (int i = serverTags.length() - 1; i >= 0; i--) {
                Tag tag = new Tag();
                tag.loadJson(serverTags.getJSONObject(i));
                if (tag.getServerId() != null) {
                    newTags.add(tag);
                }
            }
        }
        return newTags;
    }

    /**
     * Unlike getTagDomain, an empty response returns a blank Tag that was never loaded, and only
     * an exception returns null.
     */
    public Tag getTag(long serverId) {
        Tag tag = new Tag();
        String url = mTagUrl + "/" + Long.toString(serverId);
        try {
            String response = httpGet(url);
            if ((response != null) && (!response.isEmpty())) {
                tag.loadJson(new JSONObject(response));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return tag;
    }

    /**
     * Same incremental pattern as getTags, applied to the tag field endpoint, with the same
     * reverse order and null-id filtering.
     */
    public List<TagField> getTagFields(long latestServerId) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        List<TagField> newTagFields = new ArrayList<>();
        String url = mTagFieldUrl;
        if (latestServerId > 0) {
            url = url + "?$filter=id%20gt%20" + Long.toString(latestServerId);
        }
        String response = httpGet(url);
        if ((response != null) && (!response.isEmpty())) {
            JSONArray serverTagFields = new JSONArray(response);
            // Tag fields are read from the last array entry to the first
            for (int i = serverTagFields.length() - 1; i >= 0; i--) {
                TagField tagField = new TagField();
                tagField.loadJson(serverTagFields.getJSONObject(i));
                if (tagField.getServerId() != null) {
                    newTagFields.add(tagField);
                }
            }
        }
        return newTagFields;
    }

    /**
     * An empty response yields an unloaded TagField, and an exception yields null, so callers must
     * handle both.
     */
    public TagField getTagField(long serverId) {
        TagField tagField = new TagField();
        String url = mTagFieldUrl + "/" + Long.toString(serverId);
        try {
            String response = httpGet(url);
            if ((response != null) && (!response.isEmpty())) {
                tagField.loadJson(new JSONObject(response));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return tagField;
    }

    /**
     * Each domain is posted on its own, and the response body is parsed as the new server id, so a
     * body such as "315" links local row getId() to server id 315. A failure on one domain,
     * including a non-numeric body, is caught and printed, and the loop carries on with the next.
     * Unlike postTags, there is no separate NetworkSyncException branch here.
     */
    public void postTagDomains(List<TagDomain> tagDomains) {
        for (TagDomain tagDomain : tagDomains) {
            try {
                JSONObject postData = tagDomain.toJSONObject();
                String response = httpPost(mTagDomainUrl, postData.toString());
                if ((response != null) && (!response.isEmpty())) {
                    Long sId = Long.parseLong(response);

                    TagDomainProcessor processor = new TagDomainProcessor(mContext);
                    processor.updateUpload(tagDomain.getId(), sId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On success the server id in the response is recorded for the tag's local id. A
     * NetworkSyncException marks that tag through handleFinalSyncException before the loop moves
     * on, while any other exception is only printed.
     */
    public void postTags(List<Tag> tags) {
        for (Tag tag : tags) {
            try {
                JSONObject postData = tag.toJSONObject();
                String response = httpPost(mTagUrl, postData.toString());
                if ((response != null) && (!response.isEmpty())) {
                    Long sId = Long.parseLong(response);

                    TagProcessor tagProcessor = new TagProcessor(mContext);
                    tagProcessor.updateUpload(tag.getId(), sId);
                }
            } catch (NetworkSyncException e) {
                TagProcessor tp = new TagProcessor(mContext);
                tp.handleFinalSyncException(tag.getId());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same per-item pattern as postTags: record the server id on success, call
     * handleFinalSyncException on NetworkSyncException, and otherwise print and continue.
     */
    public void postTagFields(List<TagField> tagFields) {
        for (TagField tagField : tagFields) {
            try {
                JSONObject postData = tagField.toJSONObject();
                String response = httpPost(mTagFieldUrl, postData.toString());
                if ((response != null) && (!response.isEmpty())) {
                    Long sId = Long.parseLong(response);

                    TagFieldProcessor tagFieldProcessor = new TagFieldProcessor(mContext);
                    tagFieldProcessor.updateUpload(tagField.getId(), sId);
                }
            } catch (NetworkSyncException e) {
                TagFieldProcessor tp = new TagFieldProcessor(mContext);
                tp.handleFinalSyncException(tagField.getId());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The three delete methods differ only in the endpoint passed to deleteEntities, which
     * receives the IdMap list unchanged and supplies the returned ids.
     */
    public List<Long> deleteTagDomains(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mTagDomainUrl);
    }

    public List<Long> deleteTags(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mTagUrl);
    }

    public List<Long> deleteTagFields(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mTagFieldUrl);
    }
}
