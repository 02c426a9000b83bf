package csir.cmore.sync;

import android.Manifest;
import android.accounts.Account;
import android.app.AppOpsManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import csir.cmore.TestDatabase;
import csir.cmore.TestDevice;
import csir.cmore.TestServer;
import csir.cmore.chat.ChatListFragment;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Notification;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.NotificationContract;
import csir.cmore.lib.support.NotificationHelper;
import csir.cmore.saw.IncidentListFragment;
import csir.cmore.saw.ShareGroupsActivity;
import csir.cmore.saw.WidgetProvider;
import csir.cmore.sync.authenticator.AuthenticatorActivity;
import csir.cmore.sync.sos.SOSService;
import csir.cmore.track.TrackService;
import server.StandInServer;

import static csir.cmore.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as its users start it: the launcher's main screen, the login it sends a new user to,
 * the drawer, the settings and the notification list, against the server stand-in (seeded
 * incident 100 by Alice with one comment by demo, chat 108 with Alice) and the sync adapter run
 * as the sync manager runs it. AsyncTasks run on the calling thread; loaders deliver when the
 * main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.ShadowSyncManager.class, TestDevice.ShadowWidgetManager.class})
public class AppStartTest {

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.getPackageName());
    private TestServer server;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        registerSyncAdapters(IncidentContract.INCIDENT_CONTRACT, ChatContract.CHAT_CONTRACT);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /** The main screen as a tap on the launcher icon opens it. */
    private CmoreActivity launch() {
        List<String> entries = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0))
            entries.add(info.activityInfo.name);
        assertTrue(entries.contains(CmoreActivity.class.getName()));
        Intent intent = new Intent(launcher).setClassName(context, CmoreActivity.class.getName());
        return Robolectric.buildActivity(CmoreActivity.class, intent).setup().get();
    }

    /** Picks a drawer item as a tap does and returns the screen it starts, resolved in the manifest. */
    private String drawer(CmoreActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started == null)
            return null;
        return context.getPackageManager().resolveActivity(started, 0).activityInfo.name;
    }

    @Test
    public void firstStartLogsInThroughTheLoginScreenAndTheSyncFillsTheMainScreen() throws Exception {
        TestDatabase.wipe(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        StandInServer standIn = new StandInServer(new File("stubs/server"));
        String address = "http://127.0.0.1:" + standIn.start(0) + "/za/cmore";
        try {
            // A widget placed before any account: its gear asks for the login.
            AppWidgetManager widgets = AppWidgetManager.getInstance(context);
            View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout));
            assertEquals("No Account", TestDevice.text(widget, R.id.widget_title));
            widget.findViewById(R.id.gearButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AuthenticatorActivity.class.getName(), context.getPackageManager()
                    .resolveActivity(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 0).activityInfo.name);

            CmoreActivity first = launch();
            assertTrue(first.isFinishing());
            Intent login = shadowOf(first).getNextStartedActivity();
            assertEquals(AuthenticatorActivity.class.getName(),
                    context.getPackageManager().resolveActivity(login, 0).activityInfo.name);

            AuthenticatorActivity auth = Robolectric.buildActivity(AuthenticatorActivity.class,
                    login.putExtra("serverAddress", address)).setup().get();
            ((EditText) auth.findViewById(R.id.username_edit)).setText("demo");
            ((EditText) auth.findViewById(R.id.password_edit)).setText("demo");
            auth.findViewById(R.id.login).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(auth.isFinishing());

            CmoreActivity main = launch();
            assertFalse(main.isFinishing());
            Account account = new AccountHelper(context).getAccount();
            assertTrue(ShadowContentResolver.getStatus(account, ChatContract.CHAT_CONTRACT.AUTHORITY).syncRequests > 0);
            TestServer.sync(context, account, IncidentContract.INCIDENT_CONTRACT, ChatContract.CHAT_CONTRACT);

            ScreenPagerAdapter pages = (ScreenPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
            RecyclerView incidents = ((IncidentListFragment) pages.getItem(CmoreActivity.INCIDENT_SCREEN))
                    .getView().findViewById(R.id.list);
            ChatListFragment chats = (ChatListFragment) pages.getItem(CmoreActivity.CHAT_SCREEN);
            waitUntil(() -> incidents.getAdapter().getItemCount() == 1);
            waitUntil(() -> chats.getListAdapter().getCount() == 1);

            // After the login the gear opens the group choice, once the update that the widget
            // asked for has run.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            widget.findViewById(R.id.gearButton).performClick();
            widget.findViewById(R.id.gearButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ShareGroupsActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void mainScreenPromptsThenNavigatesFromTheDrawer() throws Exception {
        server = TestServer.signIn(context, "demo", "demo");
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);

        // Without the permissions the screen asks for them, and closes if they stay denied.
        CmoreActivity denied = launch();
        assertArrayEquals(PERMISSIONS, shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        assertTrue(ShadowToast.showedToast("POWER SAVING is enabled! It will affect GPS and connectivity!"));
        shadowOf(denied).clearNextStartedActivities();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(denied).getNextStartedActivity().getAction());
        denied.onRequestPermissionsResult(1338, PERMISSIONS, new int[PERMISSIONS.length]);
        assertTrue(denied.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        CmoreActivity main = launch();
        assertNull(shadowOf(main).getLastRequestedPermission());
        // the power-button panic is armed
        assertEquals(SOSService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        ViewPager pager = main.findViewById(R.id.pager);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Cmore Events", toolbar.getTitle());
        assertNull(drawer(main, R.id.nav_chat));
        assertEquals(CmoreActivity.CHAT_SCREEN, pager.getCurrentItem());
        assertEquals("Cmore Chat", toolbar.getTitle());
        assertNull(drawer(main, R.id.nav_incidents));
        assertEquals(CmoreActivity.INCIDENT_SCREEN, pager.getCurrentItem());
        assertEquals("Cmore Events", toolbar.getTitle());

        assertEquals(NotificationListActivity.class.getName(), drawer(main, R.id.nav_notifications));
        assertEquals(csir.cmore.shot.CShotMainActivity.class.getName(), drawer(main, R.id.nav_cshot));
        assertEquals(csir.cmore.scope.compass.CompassActivity.class.getName(), drawer(main, R.id.nav_cscope));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_config, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void settingsShowTheAccountAndChangeTheClientTrackingTagsAndData() throws Exception {
        server = TestServer.signIn(context, "demo", "demo");
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        CmoreActivity main = launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_config, 0);
        Intent open = shadowOf(main).peekNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Cmore username: demo", fragment.findPreference("prefCatUsername").getTitle());
        assertEquals(server.address, fragment.findPreference("prefCatServer").getTitle());

        // Share group: the widget is updated and the client on the server reports the new group.
        ((ListPreference) fragment.findPreference("shareGroup")).setValue("1");
        assertEquals("Private", new AccountHelper(context).getActiveShareGroupName());
        assertEquals("csir.cmore.saw.WidgetProvider", lastBroadcast().getComponent().getClassName());
        assertEquals("Private", property("ShareGroup"));

        // Tracking off and on: the server hears of it.
        ((CheckBoxPreference) fragment.findPreference("prefTracking")).setChecked(false);
        assertEquals("Disabled", tracking());
        ((CheckBoxPreference) fragment.findPreference("prefTracking")).setChecked(true);
        assertEquals("Available", tracking());

        // Accuracy: a running service restarts; the client reports it.
        ServiceController<TrackService> running = Robolectric.buildService(TrackService.class).create();
        ((ListPreference) fragment.findPreference("prefAccuracy")).setValue("0");
        running.destroy();
        assertEquals(TrackService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        assertEquals(TrackService.class.getName(), lastStartedService());
        assertEquals("High", property("Tracking"));

        // Tag notifications: every tag starts subscribed; a tap on one unsubscribes it.
        assertEquals(new TreeSet<>(Arrays.asList("10", "11", "12")), new TreeSet<>(new AccountHelper(context).getTagNotificationList()));
        Preference tags = fragment.findPreference("prefNotifyTags");
        tags.getOnPreferenceClickListener().onPreferenceClick(tags);
        settings.getFragmentManager().executePendingTransactions();
        ListView picker = ((HeaderListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < picker.getCount(); i++)
            rows.add(((TextView) picker.getAdapter().getView(i, null, picker)).getText().toString());
        assertEquals(new TreeSet<>(Arrays.asList("System", "Issue", "SOS", "Environmental Protection", "Shot")),
                new TreeSet<>(rows));
        picker.getAdapter().getView(rows.indexOf("Shot"), null, picker).performClick();
        assertEquals(new TreeSet<>(Arrays.asList("10", "11")), new TreeSet<>(new AccountHelper(context).getTagNotificationList()));

        // Wipe data: settings return DATA_WIPE, the main screen updates the widget and closes.
        Preference wipe = fragment.findPreference("prefWipeSomeData");
        wipe.getOnPreferenceClickListener().onPreferenceClick(wipe);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertFalse(ContentResolver.getSyncAutomatically(server.account, IncidentContract.INCIDENT_CONTRACT.AUTHORITY));
        shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Intent widget = lastBroadcast();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget.getAction());
        assertTrue(widget.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertTrue(main.isFinishing());
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private String lastStartedService() {
        Intent last = null;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            last = started;
        return last.getComponent().getClassName();
    }

    private String property(String name) throws Exception {
        JSONArray props = server.getList("v2/clients/properties?$filter=name eq '" + name + "'");
        return props.getJSONObject(props.length() - 1).getString("value");
    }

    private String tracking() throws Exception {
        JSONArray services = server.getList("v2/clients/services?$filter=serviceType eq 'Tracking'");
        return services.getJSONObject(services.length() - 1).getString("status");
    }

    @Test
    public void notificationsListNewestFirstByStatusAndOpenMarkOrDelete() throws Exception {
        server = TestServer.signIn(context, "demo", "demo");
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        // Two new incidents on the server: the next sync records a notification for each.
        for (String description : new String[]{"Gate left open", "Lights out at the depot"})
            new NetworkUtilities(context).httpPost(server.address + "/api/v2/messages/events",
                    new JSONObject().put("description", description).toString());
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        // And one for a chat, as a chat notification would be recorded.
        cr.insert(NotificationContract.NOTIFICATION_CONTRACT.CONTENT_URI, new Notification("Welcome to C-More",
                "csir.cmore.sync", "csir.cmore.chat.MessageListActivity", "serverId", 108L, null, "Alice Mokoena")
                .getContentValues());
        long[] ids = ids();
        ContentValues seen = new ContentValues();
        seen.put("status", "seen");
        NotificationHelper.updateNotification(context, ids[1], seen);

        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        ListView list = activity.getListView();
        waitUntil(() -> list.getCount() == 3);
        assertEquals("Welcome to C-More", text(list, 0, R.id.rDescription));
        assertEquals("Alice Mokoena", text(list, 0, R.id.username));
        assertEquals(color(R.color.color_unseen_notification), background(list, 0));
        assertEquals(color(R.color.color_seen_notification), background(list, 1));

        // A tap opens what the notification points to and marks it read.
        click(list, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("csir.cmore.chat.MessageListActivity", chat.getComponent().getClassName());
        assertEquals(108L, chat.getLongExtra("serverId", 0));
        waitUntil(() -> color(R.color.color_read_notification) == background(list, 0));
        click(list, 2);
        Intent incident = shadowOf(activity).getNextStartedActivity();
        assertEquals("csir.cmore.saw.DetailPagerActivity", incident.getComponent().getClassName());
        assertEquals("Gate left open", new IncidentProcessor(context)
                .findByServerId(incident.getLongExtra("ListIndex", 0)).getDescription());

        // Selected rows are deleted; "mark all read" reads the rest.
        list.setItemChecked(0, true);
        ReflectionHelpers.<AbsListView.MultiChoiceModeListener>getField(list, "mMultiChoiceModeCallback")
                .onActionItemClicked(ReflectionHelpers.getField(list, "mChoiceActionMode"), new RoboMenuItem(R.id.delete));
        assertEquals("Deleted 1 items", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> list.getCount() == 2);
        assertEquals(color(R.color.color_seen_notification), background(list, 0));
        shadowOf(activity).clickMenuItem(R.id.action_read_all);
        waitUntil(() -> color(R.color.color_read_notification) == background(list, 0));
        assertEquals(2, cr.query(NotificationContract.NOTIFICATION_CONTRACT.CONTENT_URI, null, "status = ?",
                new String[]{"read"}, null).getCount());
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private long[] ids() {
        Cursor c = cr.query(NotificationContract.NOTIFICATION_CONTRACT.CONTENT_URI, new String[]{"_id"}, null, null, "_id DESC");
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++)
            ids[i] = c.getLong(0);
        return ids;
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static int background(ListView list, int position) {
        return ((ColorDrawable) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.notification_background).getBackground()).getColor();
    }

    private int color(int id) {
        return context.getResources().getColor(id);
    }
}
