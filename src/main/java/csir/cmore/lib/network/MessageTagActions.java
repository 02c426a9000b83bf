package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageTagActions extends NetworkUtilities {

    private static final String TAG = "MessageTagActions";

    public final String mMessageTagUrl = mAccountHelper.getBaseUrl() + "/api/Message/Tag";

    public MessageTagActions(Context context) {
        super(context);
    }

    //Get a specific Message Tag from the server
    public MessageTag getMessageTag(Long serverId) {
        String url = mMessageTagUrl + "?$filter=id%20eq%20" + serverId.toString();
        try {
            String response = httpGet(url);
            if(response != null && !response.isEmpty()){
                JSONArray serverMessageTags = new JSONArray(response);
                MessageTag messageTag = new MessageTag();
                messageTag.loadJson(serverMessageTags.getJSONObject(0));

                return messageTag;
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * Gets a list of MessageTags from a server. Applies a filter to limit what is downloaded.
     * @param latestServerId latest MessageTag id downloaded from server.
     */
    public List<MessageTag> getMessageTags(long latestServerId) throws
            AuthenticatorException, NetworkSyncException,
            OperationCanceledException, IOException, JSONException {

        // HTTP Get Request
        ArrayList<MessageTag> newMessageTags = new ArrayList<>();

        String url = mMessageTagUrl + "?$filter=";
        if (latestServerId > 0) {
            url += "id%20gt%20" + Long.toString(latestServerId);
        }else{
            IncidentProcessor ip = new IncidentProcessor(mContext);
            url += "messageId%20ge%20" + ip.getFirstServerId();
        }

        String response = httpGet(url);

        // Parsing List of Message Tags
        JSONArray serverMessageTags;
        if(response != null && !response.isEmpty()) {
            serverMessageTags = new JSONArray(response);

            for(int i = 0; i < serverMessageTags.length(); i++) {
                MessageTag messageTag = new MessageTag();
                messageTag.loadJson(serverMessageTags.getJSONObject(i));
                if (messageTag.getServerId() != null) {

                    newMessageTags.add(messageTag);

                }
            }

        }
        return newMessageTags;
    }

    /**
     * Used to post new MessageTags to the server.
     * @param messageTags List of new MessageTags to post to server.
     */
    public void postMessageTags(List<MessageTag> messageTags) {
        // Upload message tags
        for (MessageTag messageTag: messageTags) {
            try {
                JSONObject postData = messageTag.toJSONObject();

                String response = httpPost(mMessageTagUrl, postData.toString());

                if (response != null && !response.isEmpty()) {
                    Long sId = Long.parseLong(response);

                    MessageTagProcessor mtp = new MessageTagProcessor(mContext);
                    mtp.updateUpload(messageTag.getId(), sId);
                }
            } catch (NetworkSyncException e) {
                MessageTagProcessor mp = new MessageTagProcessor(mContext);
                mp.handleFinalSyncException(messageTag.getId());
                ThrowableExtension.printStackTrace(e);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Used to delete MessageTags from the server that have been deleted locally.
     * @param deletes List of MessageTags to delete from server.
     */
    public List<Long> deleteMessageTags(List<IdMap> deletes) throws IOException{
        return super.deleteEntities(deletes, mMessageTagUrl);
    }
}
