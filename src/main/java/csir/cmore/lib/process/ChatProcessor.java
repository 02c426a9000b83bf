/*
 * Keeps chat groups in the local content provider in step with the server and reacts to incoming
 * messages for a chat. syncUpdates fetches chats newer than the latest stored one and refetches
 * chats queued in a static change list shared by all instances. It saves them and broadcasts one
 * intent per chat. It then posts new chats, patches changed ones with their pictures, and drops
 * archived rows. Deleting a chat also deletes its messages and member rows. ProcessLatestChat and
 * ProcessAck track each chat's last message, unread count and pending ack id. An ack is sent to
 * the server, marks received messages Read, clears the counters and cancels the chat notification.
 */
package csir.cmore.lib.process;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.ChatMessage;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.network.ChatActions;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.support.NotificationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChatProcessor extends BaseProcessor<ChatContract, Chat> {
    private static final String TAG = "ChatProcessor";
    public static final String ACTION_CHAT_CREATED = "CreatedChat";
    public static final String ACTION_GROUP_CREATED = "CreatedGroup";
    private static final ChatMessageContract CHAT_MESSAGE_CONTRACT = new ChatMessageContract();
    private static final ChatUserContract CHAT_USER_CONTRACT = new ChatUserContract();
    /**
     * The list is static, so an id queued through one instance is handled by syncUpdates on any
     * other. Every access is synchronized on the list.
     */
    private static final List<Long> changes = new ArrayList<Long>();
    private boolean mNotify;

    protected ChatProcessor() {
        super(new ChatContract(), Chat.class, null);
    }

    public ChatProcessor(Context context) {
        super(new ChatContract(), Chat.class, context);
        mNotify = true;
    }

    public ChatProcessor(Context context, boolean notify) {
        super(new ChatContract(), Chat.class, context);
        mNotify = notify;
    }

    @Override
    public boolean updateServerReferences(Chat entity) {

        // Chats hold no parent references to resolve, so this always reports success.
        return true;
    }

    @Override
    public void updateLocalReferences(Chat entity) {
        // nothing
    }

    @Override
    public void syncDeletes() {
        ChatActions actions = new ChatActions(mContext);
        List<IdMap> deleteEntities = getDeleted();



        List<Long> deletedEntities = null;
        try{
            deletedEntities= actions.deleteChats(deleteEntities);
        } catch (IOException e){
            ThrowableExtension.printStackTrace(e);
        }

        // deletedEntities is null when deleteChats threw, and then nothing is removed locally.
        int lDeleted = deletedEntities == null ? 0 : removeDeleted(deletedEntities);

        if (deletedEntities != null && lDeleted != deletedEntities.size()) {

        }
    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        ChatActions actions = new ChatActions(mContext);

        long lastServerId = getLatestServerId();
        List<Chat> newEntities = actions.getChats(lastServerId);

        List<Long> pending;
        // Working from a copy keeps the lock free during network calls. Afterwards only the copied
        // ids are removed, so ids queued meanwhile wait for the next run. Because remove receives
        // a Long, it removes one matching element rather than an index.
        synchronized (changes) {
            pending = new ArrayList<Long>(changes);
        }
        for(Long id : pending) {
            final Chat dbChat = findByServerId(id);
            Log.d(TAG, "Handle Changed ChatGroup "+id+" created?"+(dbChat == null ? "yes" : "no"));

            // When getChat returns null, the local copy, if any, is deleted together with its
            // messages and members.
            Chat chat = actions.getChat(id, dbChat);
            if(chat == null) {
                if(dbChat != null) {
                    deleteByServerId(id);
                }
            } else {
                // The fetched chat gets the local id already stored for its server id.
                chat.setId(getLocalId(chat.getServerId()));
                newEntities.add(chat);
            }
        }
        synchronized (changes) {
            for (Long id : pending) {
                changes.remove(id);
            }
        }

        saveEntities(newEntities);

        // An intent is broadcast for every saved chat, refetched ones included. "UserGroup" and
        // "GroupChat" send ACTION_GROUP_CREATED and every other type sends ACTION_CHAT_CREATED,
        // both carrying the local _id and the serverId.
        for(Chat chat : newEntities) {
            if(chat.getChatType().equals("UserGroup") || chat.getChatType().equals("GroupChat")) {
                Intent intent = new Intent(ACTION_GROUP_CREATED);
                intent.putExtra("_id", chat.getId());
                intent.putExtra("serverId", chat.getServerId());
                mContext.sendBroadcast(intent);
            } else {
                Intent intent = new Intent(ACTION_CHAT_CREATED);
                intent.putExtra("_id", chat.getId());
                intent.putExtra("serverId", chat.getServerId());
                mContext.sendBroadcast(intent);
            }
        }

        List<Chat> uploadEntities = getUploads();
        actions.postChats(uploadEntities);
        // Changed chats (new title or icon, members added or removed) go to the server once; the
        // patch goes before the icon upload, so its older mediaItemId does not undo a new icon.
        List<Chat> updateEntities = getUpdates();
        actions.patchChats(updateEntities);
        actions.postChatPictures(updateEntities);
        for (Chat chat : updateEntities)
            updateUpload(chat.getId(), chat.getServerId());

        // Rows whose action is "Archive" go through this class's removeDeleted, so their messages
        // and members are deleted too.
        List<Long> archivedChats = getArchived();
        removeDeleted(archivedChats);
    }

    /**
     * Get list of Archived items from the ContentProvider.
     * @return Archived item list with their id(s).
     */
    public List<Long> getArchived() {
        // Returns only local _id values, and an empty list when the query gives no cursor.
        List<Long> archived = new ArrayList<Long>();

        String[] projection = {"_id"};
        final String selection = JOIN_DISCRIMINATOR + "action = ? ";
        final String[] selectionArgs = { "Archive" };

        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            if(c != null) {
                while(c.moveToNext()) {
                    archived.add(c.getLong(0));
                }
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return archived;
    }

    @Override
    public int deleteByServerId(Long serverId) {
        // Child rows are removed first, keyed by the chat's server id: messages on userGroupId and
        // members on serverUserGroupId.
        mResolver.delete(CHAT_MESSAGE_CONTRACT.CONTENT_URI, "userGroupId = ?",
                new String[]{Long.toString(serverId)});

        mResolver.delete(CHAT_USER_CONTRACT.CONTENT_URI, "serverUserGroupId = ?",
                new String[]{Long.toString(serverId)});
        return super.deleteByServerId(serverId);
    }

    @Override
    public int removeDeleted(List<Long> ids) {
        // These ids are local ids. Messages are matched on the "Id" column and members on
        // userGroupId before the base removal.
        for (Long id : ids) {
            mResolver.delete(CHAT_MESSAGE_CONTRACT.CONTENT_URI, "Id = ?",
                    new String[]{Long.toString(id)});
            mResolver.delete(CHAT_USER_CONTRACT.CONTENT_URI, "userGroupId = ?",
                    new String[]{Long.toString(id)});
        }
        return super.removeDeleted(ids);
    }

    @Override
    public void addChange(Long id) {
        // Only chats already stored locally are queued; other ids are ignored.
        Chat localChat=findByServerId(id);
        if (localChat!=null) {
            synchronized (changes) {
                changes.add(id);
            }
        }
    }

    public void AddNewServerChat(ChatMessage latestChatMessage){
        try {
            // The message is stored as already synchronised, then its chat's last message, unread
            // count and ack are updated. Errors are only printed.
            new ChatMessageProcessor(mContext).saveEntity(latestChatMessage, "synchronised");
            ProcessLatestChat(latestChatMessage);

        } catch (RemoteException |OperationApplicationException e ){
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void NewUserChatMessage(ChatMessage latestChatMessage){
        try {
            // The message is stored with sync status "upload", and the chat row is left as it is.
            new ChatMessageProcessor(mContext).saveEntity(latestChatMessage, "upload");
        } catch (RemoteException |OperationApplicationException e ){
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void ProcessAckAsync(Long chatGroupServerId) {
        final Chat group=findByServerId(chatGroupServerId);
        ProcessAckAsync(group);
    }

    public void ProcessAckAsync(final Chat group) {
        // ProcessAck does content provider and network work, so it runs on an AsyncTask. Its
        // exceptions are only printed.
        new AsyncTask<Object, Void, Void>() {
            protected Void doInBackground(Object... objects) {
                try {
                    ProcessAck(group);
                }catch (RemoteException |OperationApplicationException e )
                {
                    ThrowableExtension.printStackTrace(e);
                }
                return null;
            }
        }.execute();
    }

    private void ProcessAck(Chat group) throws RemoteException, OperationApplicationException{
        // Runs only while the chat has a pending ack id. It sends the ack, marks received messages
        // up to that id Read, clears unread and the ack id, saves the chat, and cancels the
        // notification with tag "chat" and id 3.
        if (group.hasAckMessageServerId()) {
            new ChatActions(mContext).acknowledgeChatMessage(group.getServerId(), group.getAckChatMessageServerId());
            ChatMessageProcessor cmp = new ChatMessageProcessor(mContext);
            Long myUserServerId = new AccountHelper(mContext).getUserId();
            cmp.updateUnreadReceivedMsgsToRead(group.getId(), myUserServerId, group.getAckChatMessageServerId());
            group.clearUnread();
            group.clearAckMessageServerId();
            saveEntity(group, null);
            NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel("chat", 3);
        }
    }

    /**
     * The message becomes the chat's last message and its server id becomes the ack id. If another
     * user's message is unread, the unread count goes up and a notification is shown. If another
     * user's message is already Read, it is acknowledged at once in the background. The user's own
     * messages just update the chat row.
     */
    public void ProcessLatestChat(ChatMessage lastChatMessage)  throws RemoteException, OperationApplicationException{

        if (lastChatMessage!=null) {
            Chat group = findByServerId(lastChatMessage.getRootServerId());
            if (group != null) {
                AccountHelper ah=new AccountHelper(mContext);
                group.setLastChatMessage(lastChatMessage);
                group.setAckMessageServerId(lastChatMessage.getServerId());
                if (lastChatMessage.getUserServerId()!=ah.getUserId()) {
                    if (!lastChatMessage.getStatus().equals("Read")) {
                        group.increaseUnread();
                        NotificationHelper.notifyChat(mContext, group, lastChatMessage);
                    }
                    saveEntity(group, null);
                    if (lastChatMessage.getStatus().equals("Read")) {
                        ProcessAckAsync(group);
                    }
                } else {
                    saveEntity(group, null);
                }
            }
        }
    }

    /**
     * Copies the status onto chat rows whose lastMessageId equals the given local message id, and
     * returns how many rows changed.
     */
    public int UpdateLastMsgStatus(Long lastMessageId,String status){
        final ContentValues values = new ContentValues();
        values.put("lastMessageState", status);

        return mResolver.update(mContract.CONTENT_URI, values,
                "lastMessageId = ?",
                new String[]{Long.toString(lastMessageId)});
    }
}
