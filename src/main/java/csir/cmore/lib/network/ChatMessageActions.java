/*
 * Exchanges chat messages with the server's chat endpoint, using the HTTP helpers inherited from
 * NetworkUtilities. It downloads one message or a list, uploads new local messages, patches
 * existing ones and deletes by id map. Downloaded JSON becomes ChatMessage objects through
 * loadJson and updateType, which is given the signed-in user's id. CreateUpdateChatMessage also
 * fills in the sender's display name and sets a Read or Delivered status. After a successful
 * upload, postChatMessages writes the server id and status back through ChatMessageProcessor and,
 * when the message is the chat's last one, updates the chat row through ChatProcessor.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.ChatMessage;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.User;
import csir.cmore.lib.process.ChatMessageProcessor;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageActions extends NetworkUtilities {

    private static final String TAG = "ChatMessageActions";

    /**
     * Built once per instance from the account's base URL, and every request in this class starts
     * from it.
     */
    public final String mChatMessageUrl = mAccountHelper.getBaseUrl() + "/api/chat";

    public ChatMessageActions(Context context) {
        super(context);
    }

    /**
     * For serverId 42 the URL is base + "/api/chat?id=42". The JSON object is merged into
     * chatMessage, or into a new message when that is null. Every exception, including JSON
     * parsing errors, is caught and printed, so null comes back both on failure and on an empty
     * response.
     */
    public ChatMessage getChatMessage(Long serverId, ChatMessage chatMessage) throws IOException, JSONException {
        String url = mChatMessageUrl +
                "?id=" + serverId.toString();
        try {
            String response = httpGet(url);
            if (response != null && !response.isEmpty()) {
                JSONObject serverChatMessages = new JSONObject(response);
                return CreateUpdateChatMessage(serverChatMessages, chatMessage);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }

    /**
     * The message is filled in place and also returned, so callers can pass null to get a new one.
     * The local user lookup and the active chat id are read on each call.
     */
    public ChatMessage CreateUpdateChatMessage(JSONObject json, ChatMessage chatMessage) {
        if (chatMessage == null) {
            chatMessage = new ChatMessage();
        }
        chatMessage.loadJson(json);
        chatMessage.updateType(mAccountHelper.getUserId());
        // Names are looked up only for ordinary messages from other users, so notifications and
        // the user's own messages keep whatever loadJson set.
        if (!chatMessage.isNotification() && !mAccountHelper.getUserId().equals(chatMessage.getUserServerId())) {
            //Find the user record and get the display name
            User user = new UserProcessor(mContext).findByServerId(chatMessage.getUserServerId());
            // When the sender is not in the local user table, the placeholder "[Not Found]" is
            // shown instead of a name.
            chatMessage.setDisplayName(user != null ? user.getDisplayName() : "[Not Found]");
        }

        //Set status to read if chat currently active
        if (mAccountHelper.getActiveChatServerId().equals(chatMessage.getRootServerId())) {
            chatMessage.setStatus("Read");
        } else {
            chatMessage.setStatus("Delivered");
        }

        return chatMessage;
    }

    /**
     * Download chat messages from the server, newest first. Only messages with a server id greater than
     * latestServerId are requested when it is positive.
     *
     * @param latestServerId
     * @return List of downloaded {@link ChatMessage}
     * @throws AuthenticatorException
     * @throws NetworkSyncException
     * @throws OperationCanceledException
     * @throws IOException
     * @throws JSONException
     */
    public List<ChatMessage> getChatMessages(
            long latestServerId)
            throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        final ArrayList<ChatMessage> newChatMessages = new ArrayList<>();
        String url = mChatMessageUrl + "?";

        // With latestServerId 120 the URL becomes base +
        // "/api/chat?$filter=id%20gt%20120&$orderby=id%20desc". With zero or a negative value,
        // only the ordering is sent and no id filter is applied.
        if (latestServerId > 0) {
            url += "$filter=id%20gt%20" + Long.toString(latestServerId) + "&";
        }
        url += "$orderby=id%20desc";

        final String response = httpGet(url);

        // A null or empty response gives an empty list, never null.
        if (response != null && !response.isEmpty()) {
            UserProcessor up = new UserProcessor(mContext);
            JSONArray serverChatMessages = new JSONArray(response);
            for (int i = 0; i < serverChatMessages.length(); i++) {
                ChatMessage chatMessage = new ChatMessage();
                // Unlike CreateUpdateChatMessage, this sets no display name or status; it only
                // loads the JSON and the type.
                chatMessage.loadJson(serverChatMessages.getJSONObject(i));
                chatMessage.updateType(mAccountHelper.getUserId());
                newChatMessages.add(chatMessage);
            }
        }

        return newChatMessages;
    }

    /**
     * Messages are uploaded one at a time. An exception for one message is printed and the loop
     * moves on to the next.
     */
    public void postChatMessages(List<ChatMessage> chatMessages) {
        ChatMessageProcessor cmp = new ChatMessageProcessor(mContext);
        ChatProcessor cp = new ChatProcessor(mContext);
        for (ChatMessage chatMessage : chatMessages) {
            try {
                //Try to post to the server
                Long serverId = postChatMessage(chatMessage);
                // Only a non-null, non-zero id counts as success, because postChatMessage returns
                // null after any caught failure.
                if (serverId != null && serverId != 0) {
                    ContentValues values = new ContentValues();
                    values.put("syncStatus", "synchronised");
                    values.put("serverId", serverId);
                    values.put("status", "Uploaded");
                    // The in-memory status is kept in step with the row written on the next line.
                    chatMessage.setStatus("Uploaded");
                    cmp.update(chatMessage.getId(), values);

                    Chat chat = cp.findById(chatMessage.getRootId());
                    // The chat's last-message fields are updated only when its stored last-message
                    // text equals this message's text. TextUtils.equals treats two nulls as equal.
                    if (chat != null && TextUtils.equals(chat.getLastMessage(), chatMessage.getText())) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("lastMessageId", chatMessage.getId());
                        contentValues.put("lastMessageState", "Uploaded");
                        cp.update(chat.getId(), contentValues);
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Each message's full JSON is sent to base + "/api/chat/" + its server id. Only the exact
     * reply "Patched successfully" sets syncStatus to "uploaded"; any other non-empty reply leaves
     * the row as it was.
     */
    public void patchMessages(List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            try {
                JSONObject postData = message.toJSONObject();
                String response = httpPatch(mChatMessageUrl + "/" + message.getServerId(), postData.toString());
                Log.d(TAG, "Patch response: " + response);
                // A null or empty reply skips the message without touching its row.
                if (response == null || response.isEmpty()) {
                    continue;
                }
                if (response.equals("Patched successfully")) {
                    ContentValues values = new ContentValues();
                    values.put("syncStatus", "uploaded");
                    ChatMessageProcessor cp = new ChatMessageProcessor(mContext);
                    cp.update(message.getId(), values);
                }

            } catch (NetworkSyncException e) {
                //Tag the message as a failed sync
                ChatMessageProcessor cp = new ChatMessageProcessor(mContext);
                // Only NetworkSyncException marks the message through handleFinalSyncException;
                // other exceptions are just printed.
                cp.handleFinalSyncException(message.getId());
                ThrowableExtension.printStackTrace(e);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * The body always carries "userGroupId", set to the root server id, and carries "text" only
     * when the text is non-empty. The reply body is parsed as the new server id, so "57" gives 57.
     */
    private Long postChatMessage(ChatMessage chatMessage) throws IOException {
        Long serverId = null;
        try {
            JSONObject values = new JSONObject();
            if (chatMessage.getText() != null && !chatMessage.getText().isEmpty()) {
                values.put("text", chatMessage.getText());
            }
            values.put("userGroupId", chatMessage.getRootServerId());

            final String response = httpPost(mChatMessageUrl, values.toString());
            // A reply that is not a number throws NumberFormatException, which is caught below and
            // leads to a null return.
            return Long.parseLong(response);
        } catch (NetworkSyncException e) {
            //Tag the message as a failed sync
            ChatMessageProcessor cp = new ChatMessageProcessor(mContext);
            cp.handleFinalSyncException(chatMessage.getId());
            ThrowableExtension.printStackTrace(e);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return serverId;
    }

    public List<Long> deleteChatMessages(List<IdMap> deletes) throws IOException {
        // Delegates to NetworkUtilities.deleteEntities with the chat URL and returns its list of
        // ids.
        return super.deleteEntities(deletes, mChatMessageUrl);
    }
}
