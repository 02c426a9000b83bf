package csir.cmore.saw;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Switch;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import csir.cmore.TestDevice;
import csir.cmore.TestServer;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.TagShort;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.process.TagShortProcessor;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.TagShortContract;
import csir.cmore.saw.sharegroups.ManageShareGroupFragment;
import csir.cmore.saw.sharegroups.UserShareGroupsFragment;
import csir.cmore.shot.CShotMainActivity;
import csir.cmore.sync.R;
import csir.cmore.sync.support.PhotoFileService;

import static csir.cmore.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widget, quick tag, share group, sharing, take photo and observation jobs of cSaw against the
 * server stand-in: quick tags Issue (with its child SOS) and Shot in Operations, the group that is
 * active after the login; incident 100 owned by Operations and shared with Private. The incident
 * sync runs as the sync manager runs it; AsyncTasks run on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.ShadowSyncManager.class})
public class QuickTagJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(TestDevice.MediaScanner.class, MediaStore.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        registerSyncAdapters(IncidentContract.INCIDENT_CONTRACT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        server = TestServer.signIn(context, "demo", "demo");
        server.sync(IncidentContract.INCIDENT_CONTRACT);
    }

    @After
    public void tearDown() {
        server.stop();
        WidgetProvider.WIDGET_ID = 0; // a static, which a new process starts without
    }

    /** The widget's grid as a home screen fills it from GridWidgetService and lays it out. */
    private static GridView widgetGrid(View widget) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(GridWidgetService.class)
                .onGetViewFactory(new Intent());
        factory.onCreate();
        GridView grid = widget.findViewById(R.id.tagGridView);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews item = factory.getViewAt(position);
                item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return item.apply(parent.getContext(), parent);
            }
        });
        int size = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        grid.measure(size, size);
        grid.layout(0, 0, 480, 480);
        return grid;
    }

    /** The names of the tags in the quick tag form, from its tag headers. */
    private static List<String> headers(LinearLayout form) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i).getTag() != null)
                names.add(text(form.getChildAt(i), R.id.tName));
        return names;
    }

    private static RecyclerView tab(ManageShareGroupsActivity activity, Class<? extends Fragment> kind) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (kind.isInstance(fragment))
                return (RecyclerView) fragment.getView();
        throw new AssertionError("No " + kind.getSimpleName());
    }

    @Test
    public void widgetShowsTheActiveGroupsQuickTagsAndOpensTheirFormAndTheGroupChoice() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Operations", text(widget, R.id.widget_title));
        GridView grid = widgetGrid(widget);
        assertEquals(2, grid.getChildCount());
        assertEquals("Issue", text(grid.getChildAt(0), R.id.itemLabel));
        assertEquals("Shot", text(grid.getChildAt(1), R.id.itemLabel));
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.itemIcon)).getDrawable());

        // A tap on a tag goes through the grid's click template with the tag's own extras.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CreateTagShortActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(10L, form.getLongExtra(WidgetProvider.EXTRA_ID, 0));
        assertEquals(Arrays.asList("11"), form.getStringArrayListExtra(WidgetProvider.EXTRA_CHILDREN));
        assertTrue(form.getBooleanExtra(WidgetProvider.FIRST_RUN, false));

        widget.findViewById(R.id.gearButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShareGroupsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quickTagFormSavesTheIncidentWithItsTagsAndTheSyncUploadsThem() throws Exception {
        // The Shot quick tag hands over to cShot.
        Intent shot = new Intent(context, CreateTagShortActivity.class).putExtra("TagId", 12L).putExtra("FirstRun", true);
        CreateTagShortActivity toShot = Robolectric.buildActivity(CreateTagShortActivity.class, shot).create().get();
        assertEquals(CShotMainActivity.class.getName(), shadowOf(toShot).getNextStartedActivity().getComponent().getClassName());
        assertTrue(toShot.isFinishing());

        LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent intent = new Intent(context, CreateTagShortActivity.class).putExtra("TagId", 10L)
                .putStringArrayListExtra("ChildrenIds", new ArrayList<>(Arrays.asList("11"))).putExtra("FirstRun", true);
        CreateTagShortActivity activity = Robolectric.buildActivity(CreateTagShortActivity.class, intent).setup().get();
        LinearLayout form = activity.findViewById(R.id.dynamic_fragments);
        assertEquals(Arrays.asList("1-Issue", "2-SOS"), headers(form));
        assertEquals("2-SOS", text(form.getChildAt(4), R.id.tName)); // after Issue's three fields
        View type = form.getChildAt(1); // Issue's first field; SOS has none
        type.findViewById(R.id.tag_field_value).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Feature Request", text(type, R.id.tag_field_value));
        shadowOf(activity).clickMenuItem(R.id.action_extra_tags);
        assertEquals(Arrays.asList("3-Issue", "1-Issue", "2-SOS"), headers(form));

        Location fix = gpsFix(-25.75, 28.28);
        shadowOf(gps).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        TextView description = activity.findViewById(R.id.incidentDescription);
        assertEquals("Pretoria, ", description.getText().toString());
        description.append("fence cut");
        activity.findViewById(R.id.iAttachButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Uri picture = answerCamera(activity);

        activity.findViewById(R.id.save_tag_button).performClick();
        assertTrue(activity.isFinishing());
        Incident incident = new IncidentProcessor(context).getEntities(new String[]{"Pretoria, fence cut"}, "description = ?").get(0);
        assertEquals("upload", incident.getSyncStatus());
        assertEquals(picture.toString(), incident.getPicUrl());
        assertEquals(3, new MessageTagProcessor(context).getEntities(new String[]{incident.getId().toString(), "upload"},
                "messageId = ? AND syncStatus = ?").size());

        server.sync(IncidentContract.INCIDENT_CONTRACT);
        long serverId = new IncidentProcessor(context).findById(incident.getId()).getServerId();
        JSONObject uploaded = server.getObject("incident/" + serverId);
        assertEquals(2, uploaded.getLong("ownerGroupId"));
        assertEquals(1, uploaded.getInt("commentCount"));
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < uploaded.getJSONArray("tags").length(); i++)
            tags.add(uploaded.getJSONArray("tags").getJSONObject(i).getString("tag"));
        Collections.sort(tags);
        assertEquals(Arrays.asList("Issue", "Issue", "SOS"), tags);
        // The extra copy of Issue starts from the values of the first.
        assertEquals(2, server.getList("message/tagvalue?$filter=value eq 'Feature Request'").length());
    }

    @Test
    public void quickTagsSyncFromAndToTheServer() throws Exception {
        // The sync of setUp brought the seeded quick tags, each with its local tag.
        TagProcessor tags = new TagProcessor(context);
        List<TagShort> shorts = new TagShortProcessor(context).getAll();
        assertEquals(3, shorts.size());
        for (TagShort tagShort : shorts)
            assertEquals(tags.getLocalId(tagShort.getServerTagId()), (long) tagShort.getTagId());

        ContentValues mine = new ContentValues();
        mine.put(TagShortContract.COLUMN_TAGID, tags.getLocalId(12L));
        mine.put(TagShortContract.COLUMN_SERVERGROUPID, 3);
        mine.put("syncStatus", "upload");
        long id = ContentUris.parseId(cr.insert(TagShortContract.TAG_SHORT_CONTRACT.CONTENT_URI, mine));
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        JSONArray posted = server.getList("sharegroup/tagshort?$filter=groupId eq 3");
        assertEquals(1, posted.length());
        assertEquals(12, posted.getJSONObject(0).getLong("tagId"));
        assertEquals(posted.getJSONObject(0).getLong("id"), (long) new TagShortProcessor(context).findById(id).getServerId());
    }

    @Test
    public void shareGroupChoiceSetsTheActiveGroupTellsTheServerAndUpdatesTheWidget() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout));
        AccountHelper account = new AccountHelper(context);
        account.clearTagNotifications();
        account.addTagNotification("10");

        ShareGroupsActivity activity = Robolectric.buildActivity(ShareGroupsActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition()); // Operations, then Private
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("1", account.getActiveShareGroupId());
        assertEquals("Private", account.getActiveShareGroupName());
        assertEquals(new TreeSet<>(Arrays.asList("10", "11", "12")), new TreeSet<>(account.getTagNotificationList()));
        assertEquals("Private", text(widget, R.id.widget_title));
        assertEquals(0, widgetGrid(widget).getCount());
        JSONArray clients = server.getList("mobileclient?$filter=username eq 'demo'");
        assertEquals(1, clients.length());
        assertFalse(clients.getJSONObject(0).getString("gcmRegId").isEmpty());
    }

    @Test
    public void manageSharingSwitchesGroupsOnTheServerAndListsTheUsersWithAccess() throws Exception {
        ManageShareGroupsActivity none = Robolectric.buildActivity(ManageShareGroupsActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals("Need incident", ShadowToast.getTextOfLatestToast());

        Intent intent = new Intent(context, ManageShareGroupsActivity.class)
                .putExtra(ManageShareGroupsActivity.KEY_ROOT_ID, new IncidentProcessor(context).findByServerId(100L).getId());
        ManageShareGroupsActivity activity = Robolectric.buildActivity(ManageShareGroupsActivity.class, intent).setup().get();
        waitUntil(() -> activity.getSupportFragmentManager().getFragments().size() == 2);
        RecyclerView groups = tab(activity, ManageShareGroupFragment.class);
        waitUntil(() -> groups.getAdapter().getItemCount() == 2);
        assertEquals("Operations", text(row(groups, 0), R.id.share_group_name));
        assertEquals("Private", text(row(groups, 1), R.id.share_group_name));
        assertTrue(((Switch) row(groups, 0).findViewById(R.id.share_group_status)).isChecked());
        assertTrue(((Switch) row(groups, 1).findViewById(R.id.share_group_status)).isChecked());
        RecyclerView users = tab(activity, UserShareGroupsFragment.class);
        waitUntil(() -> users.getAdapter().getItemCount() == 2);
        assertEquals("Demo User", text(row(users, 0), R.id.share_group_name));
        assertEquals("Alice Mokoena", text(row(users, 1), R.id.share_group_name));

        // Unshare from Private and share again.
        String access = "Message(100)/Access";
        row(groups, 1).findViewById(R.id.share_group_status).performClick();
        waitUntil(() -> !((Switch) row(groups, 1).findViewById(R.id.share_group_status)).isChecked());
        assertEquals(0, server.getObject(access).getJSONArray("userGroups").length());
        row(groups, 1).findViewById(R.id.share_group_status).performClick();
        waitUntil(() -> ((Switch) row(groups, 1).findViewById(R.id.share_group_status)).isChecked());
        assertEquals(1, server.getObject(access).getJSONArray("userGroups")
                .getJSONObject(0).getLong("id"));

        // The server's refusal is shown.
        new NetworkUtilities(context).httpDelete(server.address + "/api/sharegroup/1");
        row(groups, 1).findViewById(R.id.share_group_status).performClick();
        waitUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("No such share group", text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));

        // Without the server the failure is told and the switch shows the stored status again.
        server.stop();
        row(groups, 0).findViewById(R.id.share_group_status).performClick();
        waitUntil(() -> "Failed to update share groups".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((Switch) row(groups, 0).findViewById(R.id.share_group_status)).isChecked());
    }

    /** The launcher's entry for the activity, as a tap on its icon starts it. */
    private Intent launcherEntry(Class<?> activity) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0))
            if (info.activityInfo.name.equals(activity.getName()))
                return launcher.setClassName(context, activity.getName());
        throw new AssertionError("No launcher entry for " + activity.getSimpleName());
    }

    @Test
    public void takePhotoHandsThePictureToANewIncident() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = launcherEntry(TakePhotoActivity.class);
        TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class, intent).setup().get();
        Uri picture = answerCamera(activity);
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateIncidentActivity.class.getName(), create.getComponent().getClassName());

        CreateIncidentActivity screen = Robolectric.buildActivity(CreateIncidentActivity.class, create).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageView).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.action_save);
        Incident incident = new IncidentProcessor(context).getEntities(new String[]{"Picture Event"}, "description = ?").get(0);
        assertEquals(picture.toString(), incident.getPicUrl());
        assertEquals(1, cr.query(CommentContract.COMMENT_CONTRACT.CONTENT_URI, null, "rootId = ? AND picUrl = ?",
                new String[]{incident.getId().toString(), picture.toString()}, null).getCount());

        // Started from the widget, the picture goes to the quick tag screen (given a tag, which
        // TakePhotoActivity itself does not hand on).
        long event = ContentUris.parseId(IncidentData.insert(cr, "New Event"));
        intent.putExtra("IncidentId", event).putExtra(CreateTagShortActivity.CALLED_FROM_WIDGET, true);
        TakePhotoActivity fromWidget = Robolectric.buildActivity(TakePhotoActivity.class, intent).setup().get();
        picture = answerCamera(fromWidget);
        Intent quickTag = shadowOf(fromWidget).getNextStartedActivity().putExtra("TagId", 10L);
        assertEquals(CreateTagShortActivity.class.getName(), quickTag.getComponent().getClassName());
        CreateTagShortActivity form = Robolectric.buildActivity(CreateTagShortActivity.class, quickTag).setup().get();
        form.findViewById(R.id.save_tag_button).performClick();
        assertEquals(picture.toString(), new IncidentProcessor(context).findById(event).getPicUrl());
    }

    @Test
    public void observationPutsThePictureInTheWatchFolderThatPhotoFileServiceUploads() throws Exception {
        ServiceController<PhotoFileService> service = Robolectric.buildService(PhotoFileService.class).create().startCommand(0, 1);
        ObservationActivity activity = Robolectric.buildActivity(ObservationActivity.class, launcherEntry(ObservationActivity.class)).setup().get();
        Uri picture = answerCamera(activity);
        assertTrue(activity.isFinishing());
        String name = new File(picture.getPath()).getName();
        assertTrue(new File(CmoreConstants.getWatchFolder(context), name).exists());

        service.startCommand(0, 2);
        waitUntil(() -> !new IncidentProcessor(context).getEntities(new String[]{"uploaded"}, "syncStatus = ?").isEmpty());
        Incident incident = new IncidentProcessor(context).getEntities(new String[]{"uploaded"}, "syncStatus = ?").get(0);
        assertEquals(Uri.fromFile(new File(CmoreConstants.getMediaFolder(context), name)).toString(), incident.getPicUrl());
        JSONObject uploaded = server.getObject("incident/" + incident.getServerId());
        assertEquals("Picture Event", uploaded.getString("description"));
        service.destroy();
    }
}
