/*
 * Stores chat membership rows locally and answers read-position queries about them. The class does
 * no server sync of its own, since syncDeletes and syncUpdates do nothing. saveEntities resolves
 * each row's local chat and member ids, updates existing rows in place, and bulk-inserts the rest.
 * The query methods find a member's local id, the last message read by a given member, and the
 * lowest read position among the other members of a chat.
 */
package csir.cmore.lib.process;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import csir.cmore.lib.models.ChatUser;
import csir.cmore.lib.providers.ChatUserContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatUserProcessor extends BaseProcessor<ChatUserContract, ChatUser> {
    private static final String TAG = "ChatUserProcessor";
    private List<Long> changes = new ArrayList<Long>();

    protected ChatUserProcessor() {
        super(new ChatUserContract(), ChatUser.class, null);
    }

    public ChatUserProcessor(Context context) {
        super(new ChatUserContract(), ChatUser.class, context);
    }

    @Override
    public boolean updateServerReferences(ChatUser user) {
        // not needed
        return true;
    }

    @Override
    public void updateLocalReferences(ChatUser user) {
        // The chat's local id comes from its server id. The row's own id comes from the two-key
        // lookup on user and chat server ids.
        if(user.getUserGroupId() == null || user.getUserGroupId() <= 0) {
            ChatProcessor processor = new ChatProcessor(mContext);
            user.setUserGroupId(processor.getLocalId(user.getUserGroupServerId()));
        }

        if(user.getId() == null || user.getId() <= 0) {
            ChatUserProcessor chatUserProcessor = new ChatUserProcessor(mContext);
            user.setId(chatUserProcessor.getLocalId(user.getUserServerId(), user.getUserGroupServerId()));
        }
    }

    @Override
    public void syncDeletes() {

    }

    @Override
    public void syncUpdates() {

    }

    @Override
    public void saveEntities(List<ChatUser> newEntities) throws RemoteException, OperationApplicationException {
        ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();

        // Every row is marked synchronised. A row with an id is updated by _id, and any row whose
        // update changed nothing is queued for insert. All queued rows go in one bulkInsert,
        // followed by a single notifyChange, even when nothing was queued.
        for(ChatUser entity : newEntities) {
            updateLocalReferences(entity);
            ContentValues values = entity.getContentValues();
            values.put("syncStatus", "synchronised");

            int updated = 0;
            if(entity.getId() != null) {
                updated = mResolver.update(mContract.CONTENT_URI, values, "_id = ?",
                        new String[]{entity.getId().toString()});
            }

            if(updated <= 0) {
                contentValues.add(values);
            }
        }

        ContentValues[] cValues = new ContentValues[contentValues.size()];
        cValues = contentValues.toArray(cValues);

        mResolver.bulkInsert(mContract.CONTENT_URI, cValues);
        mResolver.notifyChange(mContract.CONTENT_URI, null);
    }

    public long getLocalId(Long serverUserId, Long serverUserGroupId) {
        // Returns 0 when either key is null or no row matches. When several rows match, the
        // highest _id wins.
        if(serverUserId == null || serverUserGroupId == null) {
            return 0;
        }

        String[] projection = {"_id"};
        String selection = JOIN_DISCRIMINATOR + "userId = ? AND serverUserGroupId = ?";
        String[] selectionArgs = {serverUserId.toString(),serverUserGroupId.toString()};

        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, JOIN_DISCRIMINATOR + "_id DESC LIMIT 1");
        try {
            if(c.moveToNext()) {
                return c.getLong(0);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return 0;
    }

    public Long getLastReadServerId(Long serverId, Long userServerId) {
        // The loop keeps overwriting the value, so the last matching row wins. The result is 0
        // when there is none.
        Long lastReadId=(long) 0;
        String[] projection = {"lastChatMessageId"};
        String selection = "serverUserGroupId= ? AND userId = ? ";
        String[] selectionArgs = {serverId.toString(), userServerId.toString()};
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            if(c != null) {
                while(c.moveToNext()) {
                    lastReadId=c.getLong(0);
                }
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return lastReadId;
    }

    public Long getSmallestLastReadMsgServerIdForGroup(Long chatGroupServerId, Long myUserServerId) {
        // Returns the lowest lastChatMessageId among the other members, the message everyone else
        // has read up to. For example, members at 12, 9 and 15 give 9.
        List<Long> ids = new ArrayList<>();
        String[] projection = {"lastChatMessageId"};
        String selection = "serverUserGroupId= ? AND userId <> ? ";
        String[] selectionArgs = {chatGroupServerId.toString(), myUserServerId.toString()};
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            if(c != null) {
                while(c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        // Returns 0 when there is no other member row, as Collections.min throws
        // NoSuchElementException on an empty list.
        if(ids.isEmpty()) {
            return (long) 0;
        }
        return Collections.min(ids);
    }

    @Override
    public void addChange(Long id) {
        // Ids are added to this instance's list, but nothing in this class reads it.
        changes.add(id);
    }
}
