package csir.cmore.lib.models;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.network.ChatMessageActions;
import csir.cmore.lib.process.ChatMessageProcessor;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.process.ChatUserProcessor;
import csir.cmore.lib.providers.UserContract;

import org.json.JSONObject;
import csir.cmore.TestDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatModelsTest {

    // Above 127, so boxed Longs of these ids are distinct objects.
    private static final long ME = 1000;
    private static final long OTHER = 2000;

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        TestDatabase.wipe(context);
        Bundle data = new Bundle();
        data.putString(CmoreConstants.KEY_USER_ID, Long.toString(ME));
        AccountManager.get(context).addAccountExplicitly(
                new Account("me", CmoreConstants.ACCOUNT_TYPE), "pw", data);
    }

    /**
     * A chat of GET /api/UserGroup/GetChatGroups/Minimal, saved as ChatProcessor.syncUpdates does.
     */
    private Chat saveServerChat(long serverId) throws Exception {
        Chat chat = new Chat();
        chat.loadJson(new JSONObject("{id:" + serverId + ", title:'Team', groupType:'GroupChat',"
                + " timestamp:'2014-03-05T12:30:00Z', created:'2014-03-01T08:00:00Z',"
                + " mediaItemId:77, groupAdminUserId:" + ME + ", archived:false, users:[]}"));
        ChatProcessor processor = new ChatProcessor(context, false);
        processor.saveEntities(Collections.singletonList(chat));
        return processor.findByServerId(serverId);
    }

    private ChatMessage serverMessage(long serverId, long chatServerId, long userId, String status) throws Exception {
        ChatMessage msg = new ChatMessage();
        msg.loadJson(new JSONObject("{id:" + serverId + ", userGroupId:" + chatServerId + ", userId:" + userId
                + ", text:'hello " + serverId + "', timestamp:'2014-03-05T12:31:00Z', notification:false,"
                + " status:'" + status + "'}"));
        msg.updateType(ME);
        return msg;
    }

    @Test
    public void serverJsonIsStoredAndFoundBack() throws Exception {
        Chat chat = saveServerChat(500);
        assertEquals("Team", chat.getTitle());
        assertEquals("GroupChat", chat.getChatType());
        assertEquals(Long.valueOf(77), chat.getIconServerId());
        assertEquals(Long.valueOf(ME), chat.getAdminServerId());
        assertEquals(Integer.valueOf(0), chat.getUnread());
        assertFalse(chat.hasAckMessageServerId());
        // Stored in the local format that the chat screens parse.
        assertTrue(chat.getCreated().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));

        ChatUser member = new ChatUser();
        member.loadJson(new JSONObject("{userId:" + ME + ", lastChatMessageId:41, fullName:'Me Myself',"
                + " lastActivity:'2014-03-05T12:00:00Z'}"));
        member.setUserGroupServerId(chat.getServerId());
        member.setUserGroupId(chat.getId());
        new ChatUserProcessor(context).saveEntities(Collections.singletonList(member));
        // A member of another chat is not one of this chat's members.
        ChatUser stranger = new ChatUser();
        stranger.loadJson(new JSONObject("{userId:" + OTHER + "}"));
        stranger.setUserGroupServerId(501L);
        stranger.setUserGroupId(chat.getId() + 1);
        new ChatUserProcessor(context).saveEntities(Collections.singletonList(stranger));

        List<ChatUser> members = chat.getMembers(context);
        assertEquals(1, members.size());
        assertEquals(ME, members.get(0).getUserServerId());
        assertEquals(Long.valueOf(41), members.get(0).getLastReadMsgServerId());
        assertEquals(Long.valueOf(41), new ChatUserProcessor(context).getLastReadServerId(500L, ME));

        ChatMessageProcessor messages = new ChatMessageProcessor(context, false);
        messages.saveEntities(Collections.singletonList(serverMessage(900, 500, OTHER, "Uploaded")));
        ChatMessage stored = messages.findByServerId(900L);
        assertEquals(chat.getId(), stored.getRootId());
        assertEquals(Long.valueOf(500), stored.getRootServerId());
        assertEquals(OTHER, stored.getUserServerId());
        assertEquals("hello 900", stored.getText());
        assertEquals("Uploaded", stored.getStatus());
        assertEquals("received", stored.getContentValues().getAsString("type"));
        // The PATCH body carries what the row holds.
        JSONObject patch = stored.toJSONObject();
        assertEquals(900, patch.getLong("id"));
        assertEquals(500, patch.getLong("userGroupId"));
        assertEquals("hello 900", patch.getString("text"));
    }

    @Test
    public void ownMessageIsQueuedForUpload() throws Exception {
        Chat chat = saveServerChat(500);
        ChatProcessor processor = new ChatProcessor(context, false);
        processor.NewUserChatMessage(new ChatMessage("hi all", chat.getServerId(), chat.getId(), ME));

        List<ChatMessage> uploads = new ChatMessageProcessor(context, false).getUploads();
        assertEquals(1, uploads.size());
        ChatMessage own = uploads.get(0);
        assertEquals("hi all", own.getText());
        assertEquals(chat.getId(), own.getRootId());
        assertEquals(Long.valueOf(500), own.getRootServerId());
        assertEquals("Created", own.getStatus());
        // ChatMessageProcessor.syncUpdates updates the chat's last message state only for "".
        assertEquals("", own.getDisplayName());
        assertEquals("sent", own.getContentValues().getAsString("type"));
    }

    @Test
    public void latestMessageFromOthersCountsUnreadAndNotifiesOwnDoesNot() throws Exception {
        Chat chat = saveServerChat(500);
        ChatProcessor processor = new ChatProcessor(context, false);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        ChatMessage theirs = serverMessage(900, 500, OTHER, "Delivered");
        processor.AddNewServerChat(theirs);
        Chat group = processor.findById(chat.getId());
        assertEquals(Integer.valueOf(1), group.getUnread());
        assertEquals("hello 900", group.getLastMessage());
        assertEquals(theirs.getId(), group.getLastMessageId());
        assertEquals(Long.valueOf(900), group.getAckChatMessageServerId());
        assertEquals(theirs.getTimestamp(), group.getLastActivity());
        assertEquals(1, shadowOf(nm).size());

        // Own message: sender id equals the account's id (a different Long object above 127).
        processor.AddNewServerChat(serverMessage(901, 500, ME, "Delivered"));
        group = processor.findById(chat.getId());
        assertEquals(Integer.valueOf(1), group.getUnread());
        assertEquals("hello 901", group.getLastMessage());
        assertEquals(Long.valueOf(901), group.getAckChatMessageServerId());
        assertEquals(1, shadowOf(nm).size());

        // The local id of the last message is what UpdateLastMsgStatus matches.
        assertEquals(1, processor.UpdateLastMsgStatus(group.getLastMessageId(), "Read"));
        assertEquals(2, new ChatMessageProcessor(context).getAll().size());
    }

    @Test
    public void updateTypeFollowsSenderAndNotification() throws Exception {
        ChatMessage msg = new ChatMessage();
        msg.loadJson(new JSONObject("{id:1, userGroupId:5, userId:" + ME + ", notification:true}"));
        msg.updateType(Long.valueOf(ME));
        assertTrue(msg.isNotification());
        assertEquals("notification", msg.getContentValues().getAsString("type"));

        msg.loadJson(new JSONObject("{id:1, userGroupId:5, userId:" + ME + "}"));
        msg.updateType(Long.valueOf(ME));
        assertFalse(msg.isNotification());
        assertEquals("sent", msg.getContentValues().getAsString("type"));

        msg.updateType(Long.valueOf(OTHER));
        assertEquals("received", msg.getContentValues().getAsString("type"));
        // No status from the server reads as the state of a message that reached it.
        assertEquals("Uploaded", msg.getStatus());
    }

    @Test
    public void fetchedMessageGetsTypeNameAndStatus() throws Exception {
        ContentValues user = new ContentValues();
        user.put("serverId", OTHER);
        user.put("displayName", "Ann");
        context.getContentResolver().insert(UserContract.USER_CONTRACT.CONTENT_URI, user);
        ChatMessageActions actions = new ChatMessageActions(context);

        ChatMessage mine = actions.CreateUpdateChatMessage(new JSONObject(
                "{id:3, userGroupId:5, userId:" + ME + ", text:'x', displayName:'Me'}"), null);
        assertEquals("sent", mine.getContentValues().getAsString("type"));
        assertEquals("Me", mine.getDisplayName());
        assertEquals("Delivered", mine.getStatus());

        ChatMessage unknown = actions.CreateUpdateChatMessage(new JSONObject(
                "{id:4, userGroupId:5, userId:" + (OTHER + 1) + ", text:'y'}"), null);
        assertEquals("received", unknown.getContentValues().getAsString("type"));
        assertEquals("[Not Found]", unknown.getDisplayName());

        actions.getAccountHelper().setActiveChatServerId(5L);
        ChatMessage active = actions.CreateUpdateChatMessage(new JSONObject(
                "{id:5, userGroupId:5, userId:" + OTHER + ", text:'z'}"), null);
        assertEquals("Read", active.getStatus());
        assertEquals("Ann", active.getDisplayName());
    }
}
