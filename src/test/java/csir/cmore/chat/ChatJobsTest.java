package csir.cmore.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import csir.cmore.TestDevice;
import csir.cmore.TestServer;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.providers.BaseContract;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.providers.UserContract;
import csir.cmore.sync.R;
import server.StandInServer;

import static csir.cmore.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screens against the server stand-in (seeded users demo, who signs in, and Alice
 * Mokoena; their one-to-one chat 108 with Alice's "Welcome to C-More") and the chat sync, run as
 * the sync manager runs it. The account is made as the login makes it. AsyncTasks run on the
 * calling thread; the list loaders run on their own threads and deliver when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowSyncManager.class)
public class ChatJobsTest {

    private static final long ALICE_CHAT = 108;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(TestDevice.MediaScanner.class, MediaStore.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Networks named as a device names them (the chat screens look for "WIFI" or "MOBILE").
        for (NetworkInfo network : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        // The default ringtone the incoming call plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo());
        server = TestServer.signIn(context, "demo", "demo");
        sync();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void sync() {
        server.sync(ChatContract.CHAT_CONTRACT);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray serverChats(String filter) throws Exception {
        return server.getList("UserGroup/GetChatGroups/Minimal?$filter=" + filter);
    }

    /** A group chat of the signed-in user and the given users, made on the server as by another client. */
    private long serverGroup(String title, long... userIds) throws Exception {
        JSONObject group = new JSONObject().put("title", title).put("groupType", "GroupChat")
                .put("userIds", new JSONArray(userIds));
        return Long.parseLong(new NetworkUtilities(context).httpPost(server.address + "/api/UserGroup", group.toString()));
    }

    /** Alice's message in a chat, sent with her own token. */
    private void aliceSays(long chat, String text) throws Exception {
        String token = new NetworkUtilities(context).authenticate("alice", "alice", server.address);
        HttpURLConnection post = (HttpURLConnection) new URL(server.address + "/api/chat").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Token " + token);
        post.setRequestProperty("Content-Type", "application/json");
        post.getOutputStream().write(new JSONObject().put("userGroupId", chat).put("text", text)
                .toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(201, post.getResponseCode());
    }

    /** The session events (call signals) the stand-in has received; it serves no call to read them. */
    @SuppressWarnings("unchecked")
    private List<JSONObject> signals() throws Exception {
        Method all = StandInServer.class.getDeclaredMethod("all", String.class);
        all.setAccessible(true);
        return (List<JSONObject>) all.invoke(server.server, "sessionEvents");
    }

    private Chat chat(long serverId) {
        return new ChatProcessor(context).findByServerId(serverId);
    }

    private String column(BaseContract contract, String column, String selection, String... args) {
        Cursor c = cr.query(contract.CONTENT_URI, new String[]{column}, selection, args, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private int count(Uri uri, String selection, String... args) {
        Cursor c = cr.query(uri, new String[]{"_id"}, selection, args, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list))
            texts.add(text(row, id));
        return texts;
    }

    private static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void chooseItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChatListFragment openChatList(ChatListActivity activity, int chats) throws Exception {
        ChatListFragment fragment = (ChatListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ChatListFragment");
        waitUntil(() -> fragment.getListAdapter().getCount() == chats);
        return fragment;
    }

    private MessageListActivity openChat(long serverId) {
        Intent intent = new Intent(context, MessageListActivity.class).putExtra("serverId", serverId);
        return Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
    }

    private static MessageListFragment messages(MessageListActivity activity) {
        return (MessageListFragment) activity.getSupportFragmentManager().findFragmentByTag("MessageListFragment");
    }

    /** The chat's info screen, opened by a tap on the title in the message list's action bar. */
    private Activity openInfo(long serverId, Class<? extends Activity> screen) {
        MessageListActivity chat = openChat(serverId);
        chat.getActionBar().getCustomView().findViewById(R.id.chat_title).performClick();
        return Robolectric.buildActivity(screen, started(chat, screen)).setup().get();
    }

    /** The options menu, as the window builds it for the action bar. */
    private static Menu optionsMenu(Activity activity) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static int rowWith(ListView list, int id, String text) {
        return texts(list, id).indexOf(text);
    }

    @Test
    public void entryAsksItsPermissionsAndOpensTheChatList() {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE};
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[0], asked[2], asked[3]);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, denied);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        started(main, ChatListActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void chatListShowsChatsByLastActivityWithServerIconsSearchesAndOpensAChat() throws Exception {
        long group = serverGroup("night shift", 2);
        ContentValues icon = new ContentValues();
        icon.put("objectId", Long.toString(group));
        icon.put("objectType", "UserGroup");
        new NetworkUtilities(context).httpImagePost(server.address + "/api/Media/Attach",
                Uri.fromFile(new File("src/main/res/drawable/group_icon.png")), icon);
        sync();

        ActivityController<ChatListActivity> screen = Robolectric.buildActivity(ChatListActivity.class).setup();
        ChatListActivity activity = screen.get();
        ChatListFragment fragment = openChatList(activity, 2);
        ListView list = fragment.getListView();
        assertEquals(Arrays.asList("Night Shift", "Alice Mokoena"), texts(list, R.id.chatname));
        assertEquals("1", text(rows(list).get(1), R.id.unreadCount));
        assertEquals("Welcome to C-More", text(rows(list).get(1), R.id.message));
        // Binding the group's row downloaded its icon from the server into the chat's thumbnail.
        waitUntil(() -> chat(group).getIconUrl() != null);
        assertTrue(new File(Uri.parse(chat(group).getIconUrl()).getPath()).length() > 0);
        // ...and the list has reloaded the row with it.
        waitUntil(() -> ((CursorAdapter) fragment.getListAdapter()).getCursor().moveToFirst()
                && ((CursorAdapter) fragment.getListAdapter()).getCursor().getString(5) != null);

        SearchView search = (SearchView) optionsMenu(activity).findItem(R.id.action_search).getActionView();
        search.setQuery("ali", false);
        waitUntil(() -> texts(list, R.id.chatname).equals(Arrays.asList("Alice Mokoena")));

        fragment.onListItemClick(list, null, 0, 0);
        Intent open = started(activity, MessageListActivity.class);
        assertEquals(ALICE_CHAT, open.getLongExtra("serverId", 0));
        screen.pause().stop();
        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        assertEquals(Arrays.asList("Welcome to C-More"), texts(messages(chat).getListView(), R.id.received_message_text));
        // Back from the chat, the list draws the searched rows again.
        screen.restart().resume();
        assertEquals(Arrays.asList("Alice Mokoena"), texts(list, R.id.chatname));
    }

    @Test
    public void chatListSyncsFromItsMenuAndMarksReadArchivesOrDeletesThePressedChat() throws Exception {
        long group = serverGroup("night shift", 2);
        sync();
        ChatListActivity activity = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        ChatListFragment fragment = openChatList(activity, 2);
        ListView list = fragment.getListView();

        shadowOf(activity).clickMenuItem(R.id.action_sync);
        assertEquals("Synchronizing", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowContentResolver.getStatus(server.account, ChatContract.CHAT_CONTRACT.AUTHORITY).syncRequests);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        chooseItem(1);
        assertEquals(0, chat(ALICE_CHAT).getUnread().intValue());
        JSONArray members = serverChats("id eq " + ALICE_CHAT).getJSONObject(0).getJSONArray("users");
        assertEquals(109, members.getJSONObject(0).getLong("lastChatMessageId"));

        // Drawing the list between the press and the choice leaves the action on the pressed row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        texts(list, R.id.chatname);
        chooseItem(0);
        assertEquals("Archive", column(ChatContract.CHAT_CONTRACT, "action", "serverId = ?", Long.toString(group)));
        assertEquals("change", chat(group).getSyncStatus());
        assertNull(chat(ALICE_CHAT).getAction());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        chooseItem(2);
        waitUntil(() -> texts(list, R.id.chatname).equals(Arrays.asList("Night Shift")));
        assertNull(chat(ALICE_CHAT));
        sync();
        assertNull(chat(group));
        waitUntil(() -> fragment.getListAdapter().getCount() == 0);
        // A message in the archived chat doesn't break the syncs that follow.
        aliceSays(group, "Saw the archive");
        sync();
    }

    @Test
    public void newChatPicksAUserAndOpensTheOneToOneChatOnceItExists() throws Exception {
        // A user with no chat yet, added on the server by its administration.
        new NetworkUtilities(context).httpPost(server.address + "/api/v2/users/public_profiles",
                "{username:'bongani', firstName:'Bongani', lastName:'Dlamini'}");
        sync();
        ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        list.findViewById(R.id.fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("New Chat", "New Group Chat", "Cancel"), Arrays.asList(shadowOf(dialog).getItems()));
        chooseItem(0);
        Intent users = started(list, UserListActivity.class);

        // The chat with Alice is stored here already: it opens at once.
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, users).setup().get();
        UserListFragment fragment = (UserListFragment) activity.getSupportFragmentManager().findFragmentByTag("UserListFragment");
        waitUntil(() -> fragment.getListAdapter().getCount() == 2);
        List<String> names = texts(fragment.getListView(), R.id.displayname);
        assertEquals(new HashSet<>(Arrays.asList("Alice Mokoena", "Bongani Dlamini")), new HashSet<>(names));
        // The search leaves out the signed-in user too.
        android.widget.SearchView search = (android.widget.SearchView) optionsMenu(activity).findItem(R.id.action_search).getActionView();
        search.setQuery("Dem", false);
        waitUntil(() -> fragment.getListAdapter().getCount() == 0);
        search.setQuery("", false);
        waitUntil(() -> texts(fragment.getListView(), R.id.displayname).equals(names));
        fragment.onListItemClick(fragment.getListView(), null, names.indexOf("Alice Mokoena"), 0);
        confirm();
        assertEquals(ALICE_CHAT, started(activity, MessageListActivity.class).getLongExtra("serverId", 0));
        assertTrue(activity.isFinishing());

        // The server opens the one with Bongani, and the chat sync brings it and opens it.
        activity = Robolectric.buildActivity(UserListActivity.class, users).setup().get();
        UserListFragment again = (UserListFragment) activity.getSupportFragmentManager().findFragmentByTag("UserListFragment");
        waitUntil(() -> again.getListAdapter().getCount() == 2);
        again.onListItemClick(again.getListView(), null, names.indexOf("Bongani Dlamini"), 0);
        confirm();
        assertNull(shadowOf(activity).getNextStartedActivity());
        sync();
        Intent open = started(activity, MessageListActivity.class);
        long opened = open.getLongExtra("serverId", 0);
        assertEquals("Bongani Dlamini", serverChats("id eq " + opened).getJSONObject(0).getString("title"));
        assertTrue(activity.isFinishing());
        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        assertEquals("Bongani Dlamini", text(chat.getActionBar().getCustomView(), R.id.chat_title));
    }

    @Test
    public void openingAChatShowsItsSendersAcknowledgesItAndSendsAMessage() throws Exception {
        long group = serverGroup("night shift", 2);
        aliceSays(group, "Gate 3 is open");
        sync();
        assertEquals(1, chat(group).getUnread().intValue());
        String received = server.getList("chat?$filter=userGroupId eq " + group)
                .getJSONObject(0).getString("id");

        MessageListActivity activity = openChat(group);
        View row = rows(messages(activity).getListView()).get(0);
        assertEquals("Gate 3 is open", text(row, R.id.received_message_text));
        assertEquals("Alice Mokoena", text(row, R.id.received_origin));
        JSONArray members = serverChats("id eq " + group).getJSONObject(0).getJSONArray("users");
        assertEquals(received, members.getJSONObject(0).getString("lastChatMessageId"));
        assertEquals(0, chat(group).getUnread().intValue());
        assertEquals("change", chat(group).getSyncStatus());

        ((EditText) activity.findViewById(R.id.Message)).setText("On my way");
        activity.findViewById(R.id.send_message).performClick();
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.Message));
        assertEquals("upload", column(ChatMessageContract.CHAT_MESSAGE_CONTRACT, "syncStatus", "text = ?", "On my way"));
        assertEquals("On my way", column(ChatContract.CHAT_CONTRACT, "lastChat", "serverId = ?", Long.toString(group)));
        waitUntil(() -> texts(messages(activity).getListView(), R.id.sent_message_text).contains("On my way"));

        sync();
        JSONArray onServer = server.getList("chat?$filter=userGroupId eq " + group + "&$orderby=id");
        assertEquals("On my way", onServer.getJSONObject(1).getString("text"));
        assertEquals(1, onServer.getJSONObject(1).getLong("userId"));
    }

    @Test
    public void voiceInputFillsTheTextBoxAndALongPressOpensTheLinkOfThatMessage() throws Exception {
        // More messages than the list shows at first, so it has the "load more" header.
        long localId = chat(ALICE_CHAT).getId();
        for (int i = 1; i <= 34; i++)
            MessageData.insert(cr, i == 34 ? "Plan at https://example.org/plan" : "Message " + i, localId,
                    ALICE_CHAT, 1L, "", false, String.format("2024-06-01T10:00:%02d", i), "sent");
        MessageListActivity activity = openChat(ALICE_CHAT);
        ListView list = messages(activity).getListView();
        assertEquals(1, list.getHeaderViewsCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getCount() - 1, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/plan", link.getDataString());
        // Once "load more" shows every message, a long press on the header opens nothing.
        list.getAdapter().getView(0, null, list).performClick();
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.MessageSpeak).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("see you at the gate")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals("See you at the gate", text(activity.getWindow().getDecorView(), R.id.Message));
    }

    @Test
    public void createGroupChatWithNameMembersAndIconOpensItOnceTheSyncBringsIt() throws Exception {
        ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        list.findViewById(R.id.fab).performClick();
        chooseItem(1);
        CreateGroupChatActivity activity = Robolectric.buildActivity(CreateGroupChatActivity.class,
                started(list, CreateGroupChatActivity.class)).setup().get();

        ((EditText) activity.findViewById(R.id.groupName)).setText("Night shift");
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertEquals("Select at least one user", ShadowToast.getTextOfLatestToast());
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentByTag("done"));
        ListView users = activity.findViewById(R.id.My_users_list);
        rows(users).get(rowWith(users, R.id.checked_user_label, "Alice Mokoena")).performClick();
        ImageView icon = activity.findViewById(R.id.groupIcon);
        Object placeholder = icon.getDrawable();
        icon.performClick();
        chooseItem(0);
        answerCamera(activity);
        assertNotSame(placeholder, icon.getDrawable());

        shadowOf(activity).clickMenuItem(R.id.action_done);
        JSONObject created = serverChats("groupType eq 'GroupChat'").getJSONObject(0);
        assertEquals("Night shift", created.getString("title"));
        assertEquals(2, created.getJSONArray("users").length());
        sync();
        assertEquals("Night shift", chat(created.getLong("id")).getTitle());
        assertEquals(created.getLong("id"), started(activity, MessageListActivity.class).getLongExtra("serverId", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void groupInfoShowsMembersRenamesAndMessagesOrRemovesAMember() throws Exception {
        long group = serverGroup("night shift", 2);
        sync();
        Activity info = openInfo(group, GroupInfoActivity.class);
        View root = info.getWindow().getDecorView();
        assertEquals("night shift", text(root, R.id.info_groupTitle));
        assertEquals("(2)", text(root, R.id.num_participants));
        ListView members = info.findViewById(R.id.memberlist);
        assertEquals(new HashSet<>(Arrays.asList("Demo User (Admin)", "Alice Mokoena")),
                new HashSet<>(texts(members, R.id.member_fullname)));

        optionsMenu(info);
        root.findViewById(R.id.edit_button).performClick();
        ((EditText) root.findViewById(R.id.edit_groupTitle)).setText("Night crew");
        root.findViewById(R.id.edit_button).performClick();
        info.onBackPressed();
        confirm();
        assertEquals("Night crew", chat(group).getTitle());
        assertEquals("change", chat(group).getSyncStatus());
        assertEquals(group, started(info, MessageListActivity.class).getLongExtra("serverId", 0));
        sync();
        assertEquals("Night crew", serverChats("id eq " + group).getJSONObject(0).getString("title"));

        info = openInfo(group, GroupInfoActivity.class);
        members = info.findViewById(R.id.memberlist);
        int alice = rowWith(members, R.id.member_fullname, "Alice Mokoena");
        members.performItemClick(null, alice, 0);
        chooseItem(0);
        assertEquals(ALICE_CHAT, started(info, MessageListActivity.class).getLongExtra("serverId", 0));

        info = openInfo(group, GroupInfoActivity.class);
        members = info.findViewById(R.id.memberlist);
        members.performItemClick(null, alice, 0);
        chooseItem(1);
        Intent removed = started(info, MessageListActivity.class);
        assertEquals(group, removed.getLongExtra("serverId", 0));
        assertEquals(1, count(ChatUserContract.CHAT_USER_CONTRACT.CONTENT_URI, "serverUserGroupId = ?", Long.toString(group)));
        Robolectric.buildActivity(MessageListActivity.class, removed).setup();
        sync();
        assertEquals(1, serverChats("id eq " + group).getJSONObject(0).getJSONArray("users").length());
    }

    @Test
    public void groupInfoUpArrowOffersToApplyARename() throws Exception {
        long group = serverGroup("night shift", 2);
        sync();
        Activity info = openInfo(group, GroupInfoActivity.class);
        optionsMenu(info);
        info.findViewById(R.id.edit_button).performClick();
        ((EditText) info.findViewById(R.id.edit_groupTitle)).setText("Night crew");
        info.findViewById(R.id.edit_button).performClick();
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertFalse(info.isFinishing());
        confirm();
        assertEquals("Night crew", chat(group).getTitle());
    }

    @Test
    public void groupInfoAddsUsersAndExitsTheGroup() throws Exception {
        long group = serverGroup("night shift");
        sync();
        Activity info = openInfo(group, GroupInfoActivity.class);
        assertTrue(optionsMenu(info).findItem(R.id.action_add_user).isVisible());
        shadowOf(info).clickMenuItem(R.id.action_add_user);
        Intent add = started(info, AddUserActivity.class);
        assertEquals("night shift", add.getStringExtra("title"));

        AddUserActivity activity = Robolectric.buildActivity(AddUserActivity.class, add).setup().get();
        ListView users = activity.findViewById(R.id.My_users_list);
        View alice = rows(users).get(rowWith(users, R.id.checked_user_label, "Alice Mokoena"));
        alice.findViewById(R.id.checked_user).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_done);
        Intent added = started(activity, MessageListActivity.class);
        assertEquals("night shift", added.getStringExtra("title"));
        assertEquals("Alice Mokoena", column(new ChatUserContract(), "fullName",
                "serverUserGroupId = ? AND userId = 2", Long.toString(group)));
        Robolectric.buildActivity(MessageListActivity.class, added).setup();
        sync();
        assertEquals(2, serverChats("id eq " + group).getJSONObject(0).getJSONArray("users").length());
        // Sent once: the row keeps no action for its later syncs.
        assertNull(chat(group).getAction());

        info = openInfo(group, GroupInfoActivity.class);
        assertEquals("(2)", text(info.getWindow().getDecorView(), R.id.num_participants));
        shadowOf(info).clickMenuItem(R.id.action_exit);
        confirm();
        assertEquals("RemoveUser", column(ChatContract.CHAT_CONTRACT, "action", "serverId = ?", Long.toString(group)));
        assertEquals("1", column(ChatContract.CHAT_CONTRACT, "chatUsers", "serverId = ?", Long.toString(group)));
        assertEquals("change", chat(group).getSyncStatus());
        assertEquals(0, count(ChatUserContract.CHAT_USER_CONTRACT.CONTENT_URI,
                "serverUserGroupId = ? AND userId = 1", Long.toString(group)));
        assertTrue(info.isFinishing());
    }

    @Test
    public void userInfoShowsTheUserAndCallsOrMailsThem() throws Exception {
        ContentValues cell = new ContentValues();
        cell.put("cell", "0821234567");
        cr.update(UserContract.USER_CONTRACT.CONTENT_URI, cell, "serverId = 2", null);

        Activity info = openInfo(ALICE_CHAT, UserInfoActivity.class);
        View root = info.getWindow().getDecorView();
        assertEquals("Alice Mokoena", info.getTitle().toString());
        assertEquals("Field Operations", text(root, R.id.user_info_affiliation));
        assertEquals(View.VISIBLE, root.findViewById(R.id.details4).getVisibility());

        root.findViewById(R.id.user_info_mobile).performClick();
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0821234567", call.getDataString());

        root.findViewById(R.id.user_info_email).performClick();
        Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("alice@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    private static String signal(JSONObject event) {
        return event.optString("event") + " " + event.optString("action") + " " + event.optString("sessionId");
    }

    @Test
    public void outgoingCallRingsAndIsCancelledOrTimesOut() throws Exception {
        MessageListActivity chat = openChat(ALICE_CHAT);
        shadowOf(chat).clickMenuItem(R.id.action_voicecall);
        Intent ring = started(chat, OutgoingActivity.class);
        assertEquals(Arrays.asList("join  108", "notify Ring 108"), Arrays.asList(signal(signals().get(0)), signal(signals().get(1))));
        assertEquals("1", signals().get(1).getJSONObject("data").getString("caller"));

        OutgoingActivity outgoing = Robolectric.buildActivity(OutgoingActivity.class, ring).setup().get();
        assertEquals("Alice Mokoena", text(outgoing.getWindow().getDecorView(), R.id.connecting_label));
        outgoing.findViewById(R.id.outgoing_cancel).performClick();
        assertTrue(outgoing.isFinishing());
        assertEquals(Arrays.asList("notify Cancel 108", "leave  108"),
                Arrays.asList(signal(signals().get(2)), signal(signals().get(3))));

        outgoing = Robolectric.buildActivity(OutgoingActivity.class, ring).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(outgoing.isFinishing());
        assertEquals("No Answer", ShadowToast.getTextOfLatestToast());
        assertEquals(6, signals().size());
    }

    @Test
    public void incomingCallIsAnsweredOrDeclined() throws Exception {
        Intent push = new Intent(context, IncomingActivity.class).putExtra("caller", 2L).putExtra("sessionId", ALICE_CHAT);
        IncomingActivity incoming = Robolectric.buildActivity(IncomingActivity.class, push).setup().get();
        assertEquals("Alice Mokoena", text(incoming.getWindow().getDecorView(), R.id.incoming_label));
        incoming.findViewById(R.id.incoming_answer).performClick();
        assertFalse(incoming.isFinishing());
        assertEquals("notify Answer 108", signal(signals().get(0)));

        incoming = Robolectric.buildActivity(IncomingActivity.class, push).setup().get();
        incoming.findViewById(R.id.incoming_decline).performClick();
        assertTrue(incoming.isFinishing());
        assertEquals("notify Decline 108", signal(signals().get(1)));

        incoming = Robolectric.buildActivity(IncomingActivity.class, push).setup()
                .newIntent(new Intent(push).putExtra("response", "Cancel")).get();
        assertTrue(incoming.isFinishing());
    }

    @Test
    public void anIncomingCallInAChatNotStoredYetShowsTheCaller() {
        Intent push = new Intent(context, IncomingActivity.class).putExtra("caller", 2L).putExtra("sessionId", 999L);
        IncomingActivity incoming = Robolectric.buildActivity(IncomingActivity.class, push).setup().get();
        assertEquals("Alice Mokoena", text(incoming.getWindow().getDecorView(), R.id.incoming_label));
    }
}
