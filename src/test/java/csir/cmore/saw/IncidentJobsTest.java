package csir.cmore.saw;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.nononsenseapps.filepicker.FilePickerActivity;

import csir.cmore.TestDevice;
import csir.cmore.TestServer;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.saw.wizard.WizardActivity;
import csir.cmore.saw.wizard.fragment.FormFragment;
import csir.cmore.saw.wizard.fragment.TagDomainFragment;
import csir.cmore.saw.wizard.fragment.TagFragment;
import csir.cmore.sync.R;

import static csir.cmore.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The incident jobs of cSaw against the server stand-in (seeded incident 100 "Broken fence at the
 * north gate", tag Issue with Bug Report, Core, Low, one comment) and the incident sync, run as
 * the sync manager runs it. The account is made as the login makes it. AsyncTasks run on the
 * calling thread; loaders run on their own threads and deliver when the main looper idles.
 * Robolectric has no sync manager; TestDevice's shadow reports no sync pending.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.ShadowSyncManager.class})
public class IncidentJobsTest {

    private static final String SEEDED = "Broken fence at the north gate";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(TestDevice.MediaScanner.class, MediaStore.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        registerSyncAdapters(IncidentContract.INCIDENT_CONTRACT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        server = TestServer.signIn(context, "demo", "demo");
        server.sync(IncidentContract.INCIDENT_CONTRACT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The wizard page of the given kind. */
    private static <T extends Fragment> T page(FragmentActivity activity, Class<T> kind) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (kind.isInstance(fragment))
                return kind.cast(fragment);
        throw new AssertionError("No " + kind.getSimpleName());
    }

    /** Taps the row of a wizard page's list that shows the given name. */
    private static void pick(Fragment page, String name) {
        ListView list = (ListView) page.getView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(name))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the seeded incident's details, as a tap on its row in the list does. */
    private DetailFragment openSeededIncident() throws Exception {
        Intent intent = new Intent(context, DetailPagerActivity.class).putExtra(IncidentListFragment.KEY_LIST_ID, 100L);
        DetailPagerActivity activity = Robolectric.buildActivity(DetailPagerActivity.class, intent).setup().get();
        waitUntil(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        return page(activity, DetailFragment.class);
    }

    @Test
    public void incidentListShowsNewestFirstAndStartsCreateDetailsAndSync() throws Exception {
        IncidentData.insert(cr, "Gate left open");
        ActivityController<IncidentListActivity> controller = Robolectric.buildActivity(IncidentListActivity.class).setup();
        IncidentListActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Gate left open", text(row(list, 0), R.id.rDescription));
        assertEquals(SEEDED, text(row(list, 1), R.id.rDescription));
        assertFalse(text(row(list, 1), R.id.rTime).isEmpty());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rSuccess).getVisibility());

        shadowOf(Looper.getMainLooper()).idle();
        Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        ((SearchView) actionBar.getMenu().findItem(R.id.list_filter).getActionView()).setQuery("fence", false);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        View seeded = row(list, 0);
        assertEquals(SEEDED, text(seeded, R.id.rDescription));

        seeded.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailPagerActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(100L, details.getLongExtra(IncidentListFragment.KEY_LIST_ID, 0));
        // Back from the details the list keeps its search.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());

        activity.findViewById(R.id.fab).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateIncidentActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("New incident", new IncidentProcessor(context)
                .findById(create.getLongExtra("IncidentId", 0)).getDescription());

        SwipeRefreshLayout refresh = activity.findViewById(R.id.list_refresh);
        shadowOf(activity).clickMenuItem(R.id.listSync);
        assertTrue(refresh.isRefreshing());
        assertEquals(1, ShadowContentResolver.getStatus(server.account, IncidentContract.INCIDENT_CONTRACT.AUTHORITY).syncRequests);
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void createIncidentStoresItForUploadAndTheSyncUploadsIt() throws Exception {
        LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        long id = ContentUris.parseId(IncidentData.insert(cr, "New incident"));
        Intent intent = new Intent(context, CreateIncidentActivity.class).putExtra("IncidentId", id);
        CreateIncidentActivity activity = Robolectric.buildActivity(CreateIncidentActivity.class, intent).setup().get();
        TextView description = activity.findViewById(R.id.incidentDescription);
        assertEquals("", description.getText().toString());

        // A fix fills in the position and, from the server, the region's name.
        Location fix = gpsFix(-25.75, 28.28);
        shadowOf(gps).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-25.75", text(activity.getWindow().getDecorView(), R.id.latId));
        assertEquals("Pretoria, ", description.getText().toString());
        description.append("gate left open");

        activity.findViewById(R.id.iTapImageText).performClick();
        Uri picture = answerCamera(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(activity.isFinishing());
        Incident incident = new IncidentProcessor(context).findById(id);
        assertEquals("upload", incident.getSyncStatus());
        assertEquals("Pretoria, gate left open", incident.getDescription());
        Cursor c = cr.query(CommentContract.COMMENT_CONTRACT.CONTENT_URI, new String[]{"picUrl"},
                "rootId = ?", new String[]{Long.toString(id)}, null);
        assertTrue(c.moveToFirst());
        assertEquals(picture.toString(), c.getString(0));
        c.close();

        server.sync(IncidentContract.INCIDENT_CONTRACT);
        JSONObject uploaded = server.getObject("incident/" + new IncidentProcessor(context).findById(id).getServerId());
        assertEquals("Pretoria, gate left open", uploaded.getString("description"));
        assertEquals(2, uploaded.getLong("ownerGroupId"));
        assertEquals(-25.75, uploaded.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1), 1e-4);
        assertEquals(1, uploaded.getInt("commentCount"));
    }

    @Test
    public void leavingANewIncidentWithoutADescriptionDropsIt() {
        ActivityController<CreateIncidentActivity> controller = Robolectric.buildActivity(CreateIncidentActivity.class).setup();
        // A rotation keeps the one new incident.
        CreateIncidentActivity activity = controller.recreate().get();
        assertEquals(1, new IncidentProcessor(context).getEntities(new String[]{"New incident"}, "description = ?").size());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(0, new IncidentProcessor(context).getEntities(new String[]{"New incident"}, "description = ?").size());
    }

    @Test
    public void tagWizardSavesTheTagWithItsValuesAndTheSyncUploadsThem() throws Exception {
        long id = ContentUris.parseId(IncidentData.insert(cr, "Shots heard"));
        Intent intent = new Intent(context, WizardActivity.class).putExtra("incidentId", id);
        WizardActivity activity = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        pick(page(activity, TagDomainFragment.class), "Environmental Protection");
        pick(page(activity, TagFragment.class), "Shot");
        LinearLayout fields = page(activity, FormFragment.class).getView().findViewById(R.id.dynamic_fragments);
        assertEquals(4, fields.getChildCount());
        ((TextView) fields.getChildAt(1).findViewById(R.id.tag_field_value)).setText("3");
        ((TextView) fields.getChildAt(3).findViewById(R.id.tag_field_value)).setText("Patrol");

        shadowOf(Looper.getMainLooper()).idle();
        MenuItem save = shadowOf(activity).getOptionsMenu().getItem(0);
        assertEquals("Save", save.getTitle().toString());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, save);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The incident is saved for upload, as the create screen saves it.
        ContentValues values = new ContentValues();
        values.put("syncStatus", "upload");
        IncidentData.update(cr, id, values);
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        long serverId = new IncidentProcessor(context).findById(id).getServerId();
        assertEquals("Shot", server.getObject("incident/" + serverId).getJSONArray("tags").getJSONObject(0).getString("tag"));
        assertEquals(Arrays.asList("3", "Patrol"), server.tagValues(serverId));
    }

    @Test
    public void incidentDetailsShowTheIncidentAndAddCommentsWithAPhotoAndAFile() throws Exception {
        DetailFragment fragment = openSeededIncident();
        Activity activity = fragment.getActivity();
        View root = fragment.getView();
        assertEquals(SEEDED, text(root, R.id.dDescription));
        assertEquals("Operations", text(root, R.id.dShareGroup));
        View tag = ((LinearLayout) root.findViewById(R.id.tag_info_container)).getChildAt(0);
        assertEquals("Issue", text(tag, R.id.tagButton));
        LinearLayout fields = tag.findViewById(R.id.data);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < fields.getChildCount(); i++)
            values.add(text(fields.getChildAt(i), R.id.tag_field_value));
        Collections.sort(values);
        assertEquals(Arrays.asList("Bug Report", "Core", "Low"), values);
        ListView comments = root.findViewById(android.R.id.list);
        waitUntil(() -> comments.getAdapter().getCount() == 2); // the header and one comment
        assertEquals("Reported to maintenance",
                text(comments.getAdapter().getView(1, null, comments), R.id.comment));

        root.findViewById(R.id.commentAdd_attachment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answerCamera(activity);
        // Leaving the edit screen without a change keeps the photo for the comment.
        shadowOf(activity).clickMenuItem(R.id.action_edit_incident);
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, root.findViewById(R.id.image_section).getVisibility());
        ((TextView) root.findViewById(R.id.user_comment)).setText("Fence repaired");
        root.findViewById(R.id.send_comment).performClick();
        waitUntil(() -> comments.getAdapter().getCount() == 3);

        server.sync(IncidentContract.INCIDENT_CONTRACT);
        JSONArray onServer = server.getList("comment?$filter=rootMessageId eq 100&$orderby=messageId");
        assertEquals(2, onServer.length());
        assertEquals("Fence repaired", onServer.getJSONObject(1).getString("description"));
        assertEquals("Image", onServer.getJSONObject(1).getJSONObject("mediaItem").getString("mediaType"));

        // A file from the picker, which answers with a URI of the app's file provider.
        File report = new File(context.getExternalFilesDir(null), "report.txt");
        Files.write(report.toPath(), "gate".getBytes());
        root.findViewById(R.id.commentAdd_attachment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(context, "csir.cmore.sync.provider", report)));
        ((TextView) root.findViewById(R.id.user_comment)).setText("Report");
        root.findViewById(R.id.send_comment).performClick();
        waitUntil(() -> comments.getAdapter().getCount() == 4);
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        onServer = server.getList("comment?$filter=rootMessageId eq 100&$orderby=messageId");
        assertEquals("report.txt", onServer.getJSONObject(2).getJSONObject("mediaItem").getString("filePath"));
    }

    @Test
    public void editIncidentMarksTheChangeAndTheSyncPatchesIt() throws Exception {
        Activity details = openSeededIncident().getActivity();
        shadowOf(details).clickMenuItem(R.id.action_edit_incident);
        Intent intent = shadowOf(details).getNextStartedActivity();
        EditIncidentActivity activity = Robolectric.buildActivity(EditIncidentActivity.class, intent).setup().get();
        assertEquals(SEEDED, text(activity.getWindow().getDecorView(), R.id.edit_description));
        assertEquals("S", text(activity.getWindow().getDecorView(), R.id.vertical_indication));

        // The tag's fields follow its header: Type, Category, Priority.
        LinearLayout tags = activity.getFragmentManager().findFragmentById(R.id.tag_fragment).getView()
                .findViewById(R.id.dynamic_fragments);
        assertEquals("Issue", text(tags.getChildAt(0), R.id.tName));
        tags.getChildAt(1).findViewById(R.id.tag_field_value).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Feature Request", text(tags.getChildAt(1), R.id.tag_field_value));
        ((TextView) activity.findViewById(R.id.edit_description)).setText("Broken fence at both gates");

        // Add tag: the wizard adds Shot with 45 shots, and the list shows it after Issue.
        shadowOf(activity).clickMenuItem(R.id.action_tag_add);
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        WizardActivity wizardActivity = Robolectric.buildActivity(WizardActivity.class, wizard).setup().get();
        pick(page(wizardActivity, TagDomainFragment.class), "Environmental Protection");
        pick(page(wizardActivity, TagFragment.class), "Shot");
        LinearLayout shot = page(wizardActivity, FormFragment.class).getView().findViewById(R.id.dynamic_fragments);
        ((TextView) shot.getChildAt(1).findViewById(R.id.tag_field_value)).setText("45");
        shadowOf(Looper.getMainLooper()).idle();
        wizardActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(wizardActivity).getOptionsMenu().getItem(0));
        shadowOf(activity).receiveResult(wizard, Activity.RESULT_OK, null);
        assertEquals("Shot", text(tags.getChildAt(4), R.id.tName));

        shadowOf(activity).clickMenuItem(R.id.action_tag_save);
        assertTrue(activity.isFinishing());
        assertEquals("change", new IncidentProcessor(context).findByServerId(100L).getSyncStatus());

        server.sync(IncidentContract.INCIDENT_CONTRACT);
        assertEquals("Broken fence at both gates", server.getObject("incident/100").getString("description"));
        assertEquals(Arrays.asList("Feature Request", "Core", "Low", "45"), server.tagValues(100));
    }
}
