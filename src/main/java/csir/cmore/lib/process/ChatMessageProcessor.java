/*
 * Keeps chat messages in the local content provider in step with the server. syncUpdates runs in a
 * fixed order. It first pulls messages newer than the highest stored server id, fills in sender
 * display names, and updates each message's chat row (last message, unread count, ack id). It then
 * saves and notifies, refetches messages queued by addChange, uploads new messages and patches
 * edited ones. The reference methods fill a message's missing chat and local ids through
 * ChatProcessor lookups. The changes list belongs to each instance and is drained on every
 * syncUpdates call.
 */
package csir.cmore.lib.process;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.ChatMessage;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.User;
import csir.cmore.lib.network.ChatMessageActions;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.support.NotificationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageProcessor extends BaseProcessor<ChatMessageContract, ChatMessage> {
    private static final String TAG = "ChatMessageProcessor";
    private boolean mNotify;
    private List<Long> changes = new ArrayList<>();

    protected ChatMessageProcessor() {
        super(new ChatMessageContract(), ChatMessage.class, null);
    }

    public ChatMessageProcessor(Context context) {
        super(new ChatMessageContract(), ChatMessage.class, context);
        mNotify = true;
    }

    public ChatMessageProcessor(Context context, boolean notify) {
        super(new ChatMessageContract(), ChatMessage.class, context);
        mNotify = notify;
    }

    @Override
    public boolean updateServerReferences(ChatMessage entity) {
        boolean result = true;
        // The lookup runs only when the root server id is missing or not positive. A result of
        // false means the parent chat has no server id yet, because getServerId returned 0.
        if (entity.getRootServerId() == null || entity.getRootServerId() <= 0) {
            ChatProcessor processor = new ChatProcessor(mContext);
            long serverId = processor.getServerId(entity.getRootId());

            if (serverId == 0) {
                result = false;
            } else {
                entity.setRootServerId(serverId);
            }
        }
        Log.d(TAG, "updateServerReferences "+result);
        return result;
    }

    @Override
    public void updateLocalReferences(ChatMessage entity) {
        ChatProcessor chatProcessor = new ChatProcessor(mContext);
        ChatMessageProcessor messageProcessor = new ChatMessageProcessor(mContext);

        // Each id is filled only when it is null or not positive. The chat's local id comes from
        // the root server id, and the message's own local id comes from its server id.
        if (entity.getRootId() == null || entity.getRootId() <= 0) {
            entity.setRootId(chatProcessor.getLocalId(entity.getRootServerId()));
        }

        if (entity.getId() == null || entity.getId() <= 0) {
            entity.setId(messageProcessor.getLocalId(entity.getServerId()));
        }
    }

    @Override
    public void syncDeletes() {
        ChatMessageActions actions = new ChatMessageActions(mContext);
        List<IdMap> deleteEntities = getDeleted();


        // This stays null when deleteChatMessages throws IOException, and the error is only
        // printed.
        List<Long> deletedEntities = null;
        try{
            deletedEntities= actions.deleteChatMessages(deleteEntities);
        } catch (IOException e){
            ThrowableExtension.printStackTrace(e);
        }


        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null && lDeleted != deletedEntities.size()) {

        }
    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        Log.d(TAG, "Perform ChatMessage SyncUpdates...");

        ChatMessageActions actions = new ChatMessageActions(mContext);

        // Only messages after the highest server id already stored are requested.
        long latest = getLatestServerId();
        ChatProcessor chatProcessor = new ChatProcessor(mContext);

        List<ChatMessage> newEntities = actions.getChatMessages(latest);
        if (!newEntities.isEmpty()) {
            AccountHelper account = actions.getAccountHelper();
            UserProcessor userProcessor = new UserProcessor(mContext);
            Map<Long, User> userMap = new HashMap<>();
            Map<Long, Chat> chatMap = new HashMap<>();
            List<Chat> chatGroupUpdates = new ArrayList<Chat>();
            List<ChatMessage> unread = new ArrayList<ChatMessage>();
            long globalChatId = account.getActiveChatServerId();
            Chat chatGroupAck = null;


            // Display names are set only for non-notification messages sent by other users.
            // userMap caches each sender per server id, so a user is looked up at most once per
            // sync, and a cached null also stops repeat lookups. A sender who cannot be found gets
            // "[Not Found]".
            for (ChatMessage msg : newEntities) {
                if (!msg.isNotification()) {
                    if (account.getUserId() != msg.getUserServerId()) {
                        User user = userMap.get(msg.getUserServerId());
                        if (user == null) {
                            user = userProcessor.findByServerId(msg.getUserServerId());
                            userMap.put(msg.getUserServerId(), user);
                        }
                        msg.setDisplayName(user != null ? user.getDisplayName() : "[Not Found]");
                    }
                }

                // Each chat is looked up once per sync and cached by its server id. A message
                // whose chat is not stored locally is skipped here with continue, so it raises no
                // unread count, but it is still saved later.
                Chat chatGroup = chatMap.get(msg.getRootServerId());
                if (chatGroup == null) {
                    chatGroup = chatProcessor.findByServerId(msg.getRootServerId());
                    if (chatGroup == null) {
                        continue;
                    }
                    chatMap.put(msg.getRootServerId(), chatGroup);
                    // Only the first message met for each chat, in the order the server returned
                    // them, becomes its last message and may raise its ack id.
                    chatGroup.setLastChatMessage(msg);
                    chatGroupUpdates.add(chatGroup);
                    if (globalChatId == msg.getRootServerId()) {
                        chatGroupAck = chatGroup;
                    }
                    // The ack id only moves upward. For example, with an ack of 50 and an unread
                    // message of 57, the ack becomes 57, while a message of 45 leaves it at 50.
                    if (!msg.getStatus().equals("Read")) {
                        if (chatGroup.getAckChatMessageServerId() < msg.getServerId())
                            chatGroup.setAckMessageServerId(msg.getServerId());
                    }
                }
                // This also applies to chats already in chatMap. Every unread message from another
                // user raises its chat's count and is kept for the notification.
                if ((msg.getUserServerId() != account.getUserId()) && (!msg.getStatus().equals("Read"))) {
                    chatGroup.increaseUnread();
                    unread.add(msg);
                }
            }

            // Only the account's active chat is acknowledged, and that runs on a background task.
            if (chatGroupAck != null) {
                chatProcessor.ProcessAckAsync(chatGroupAck);
            }
            // The list is reversed before saving, and the messages are saved before the chat rows
            // that point at them.
            Collections.reverse(newEntities);
            saveEntities(newEntities);
            chatProcessor.saveEntities(chatGroupUpdates);

            if (!unread.isEmpty()) {
                // One notification is raised, for the first unread message collected.
                ChatMessage msg = unread.get(0);
                Chat group = chatMap.get(msg.getRootServerId());
                if (msg != null && group != null) {
                    NotificationHelper.notifyChat(mContext, group, msg);

                }
            }
        }

        List<ChatMessage> changedEntries = new ArrayList<ChatMessage>();
        // Each queued server id is refetched, passing the local copy (null if none) to
        // getChatMessage. The queue is cleared afterwards, so an id added twice is fetched twice.
        for (Long id : changes) {
            ChatMessage entity = findByServerId(id);
            entity = actions.getChatMessage(id, entity);
            changedEntries.add(entity);
        }
        changes.clear();
        if (!changedEntries.isEmpty()) {
            saveEntities(changedEntries);
        }

        // New local messages are posted first. Edited ones that already have a server id are then
        // patched.
        List<ChatMessage> uploadEntities = getUploads();
        actions.postChatMessages(uploadEntities);

        List<ChatMessage> updatedEntenties = getUpdates();
        actions.patchMessages(updatedEntenties);

        for (ChatMessage msg : uploadEntities) {
            // For uploaded non-notification messages with an empty display name, this copies the
            // message status onto the chat row whose lastMessageId is that message's local id.
            if (!msg.isNotification() && (msg.getDisplayName().equals("")))
            {
                int resp = chatProcessor.UpdateLastMsgStatus(msg.getId(), msg.getStatus());
                Log.d(TAG, "syncUploads for '" + msg.getText() + "' count:" + resp + " To state: " + msg.getStatus());
            }
        }
    }

    @Override
    public List<ChatMessage> getUpdates() {
        List<ChatMessage> list = new ArrayList<ChatMessage>();

        String[] projection = mContract.PROJECTION;
        // This selects rows marked "change" that the server already knows, that is, those with a
        // nonzero serverId.
        final String selection = JOIN_DISCRIMINATOR + "syncStatus = ? AND serverId <> 0";
        final String[] selectionArgs = { "change" };

        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        Log.d(TAG, "Number of entities to send: " + c.getCount());
        return getEntities(c);
    }

    /**
     * Sets status "Read" on messages still "Uploaded" that match chatGroupId, were not sent by
     * userServerId, and have a serverId up to lastReadServerId. It returns the number of rows
     * changed. For example, with a limit of 40, received messages 38 and 40 become Read and 41
     * does not.
     */
    public int updateUnreadReceivedMsgsToRead(Long chatGroupId, Long userServerId, Long lastReadServerId) {
        final ContentValues values = new ContentValues();
        values.put("status", "Read");
        String selection = "Id = ? AND userId <> ? AND serverId <= ? AND status = ?";
        String[] selectionArgs = {chatGroupId.toString(), userServerId.toString(), lastReadServerId.toString(), "Uploaded"};
        return mResolver.update(mContract.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * Same as the method above, but for messages sent by userServerId itself.
     */
    public int updateUnreadSentMsgsToRead(Long chatGroupId, Long userServerId, Long lastReadServerId) {
        final ContentValues values = new ContentValues();
        values.put("status", "Read");
        String selection = "Id = ? AND userId = ? AND serverId <= ? AND status = ?";
        String[] selectionArgs = {chatGroupId.toString(), userServerId.toString(), lastReadServerId.toString(), "Uploaded"};
        return mResolver.update(mContract.CONTENT_URI, values, selection, selectionArgs);
    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
