package csir.cmore.cbug;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import csir.cmore.TestDevice;
import csir.cmore.TestServer;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.IssueMessage;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.sync.R;

import static csir.cmore.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The C-Bug screens against the server stand-in (seeded issue "Broken fence at the north gate":
 * Bug Report, Core, Low, state Logged, one comment) and the incident sync, run as the sync manager
 * runs it, for the account that the login makes. AsyncTasks run on the calling thread; the list
 * loaders run on their own threads and deliver when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowSyncManager.class)
public class CBugTest {

    private static final String SEEDED = "Broken fence at the north gate";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(TestDevice.MediaScanner.class, MediaStore.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        server = TestServer.signIn(context, "demo", "demo");
        server.sync(IncidentContract.INCIDENT_CONTRACT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static List<String> descriptions(IssueListFragment fragment) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(fragment.getListView()))
            texts.add(text(row, R.id.issue_description));
        return texts;
    }

    /** Picks a drawer item by title and, for a filter or sort, an option of its dialog. */
    private static void drawer(CBugMainActivity activity, String title, int option) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                activity.onNavigationItemSelected(menu.getItem(i));
        if (option >= 0)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /** Answers "Take Photo" in the latest dialog and the camera with a picture at the asked path. */
    private static Uri takePhoto(Activity activity) throws Exception {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return answerCamera(activity);
    }

    private IssueListFragment openList(CBugMainActivity activity, int issues) throws Exception {
        IssueListFragment fragment = (IssueListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.issue_fragment);
        waitUntil(() -> fragment.getListAdapter().getCount() == issues);
        return fragment;
    }

    /** Opens the seeded issue from the list, as a tap on its row does. */
    private DetailsActivity openSeededIssue(CBugMainActivity main) throws Exception {
        IssueListFragment list = openList(main, 1);
        list.onListItemClick(list.getListView(), null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    private static Tag issueTag(Context context) {
        return Tag.findTagByName(context, "Issue", TagDomain.findByName(context, "System").getId());
    }

    /** The values of the Issue tag's fields on the incident, in field order. */
    private List<String> issueValues(long incidentId) {
        Tag tag = issueTag(context);
        long messageTagId = new MessageTagProcessor(context).getLocalId(tag.getId(), incidentId);
        List<String> values = new ArrayList<>();
        for (TagField field : tag.getTagFields(context))
            values.add(TagValue.getTagValue(context, field.getId(), messageTagId));
        return values;
    }

    @Test
    public void issueListFiltersSortsSearchesAndSyncs() throws Exception {
        // A second issue as the create screen stores it: newer, Mobile, Critical, not synced yet.
        long id = ContentUris.parseId(IncidentData.insert(cr, "Login button hidden"));
        ContentValues values = new ContentValues();
        values.put("timestamp", "2030-01-01T10:00:00");
        IncidentData.update(cr, id, values);
        values = new ContentValues();
        values.put("issueType", "Feature Request");
        values.put("issueCategory", "Mobile");
        values.put("issuePriority", "Critical");
        IncidentData.updateIssueMessage(cr, ContentUris.parseId(IncidentData.insertIssueMessage(cr, id)), values);

        ActivityController<CBugMainActivity> controller = Robolectric.buildActivity(CBugMainActivity.class).setup();
        CBugMainActivity activity = controller.get();
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Demo User", text(header, R.id.nav_title));
        assertEquals("Operations", text(header, R.id.nav_description));

        IssueListFragment fragment = openList(activity, 2);
        assertEquals(Arrays.asList("Login button hidden", SEEDED), descriptions(fragment));
        View seeded = rows(fragment.getListView()).get(1);
        assertEquals("Bug Report", text(seeded, R.id.issue_type));
        assertEquals("Core", text(seeded, R.id.issue_category));
        assertEquals("Logged", text(seeded, R.id.issue_status));
        assertEquals("1", text(seeded, R.id.issue_comments));
        View local = rows(fragment.getListView()).get(0);
        assertEquals("Feature Request", text(local, R.id.issue_type));
        assertEquals("Pending", text(local, R.id.issue_status));
        assertEquals(View.GONE, local.findViewById(R.id.layout_comment_count).getVisibility());

        // A discarded issue is struck through.
        IncidentData.discard(cr, id);
        TextView description = rows(fragment.getListView()).get(0).findViewById(R.id.issue_description);
        assertTrue((description.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        drawer(activity, "Category", 3);
        waitUntil(() -> descriptions(fragment).equals(Arrays.asList("Login button hidden")));
        assertEquals("Mobile", activity.getTitle().toString());
        drawer(activity, "Status", 1);
        waitUntil(() -> descriptions(fragment).equals(Arrays.asList(SEEDED)));
        assertEquals(1, activity.getFilterPreference("Status"));

        drawer(activity, "Priority", 0);
        waitUntil(() -> descriptions(fragment).equals(Arrays.asList(SEEDED, "Login button hidden")));
        drawer(activity, "Priority", 1);
        waitUntil(() -> descriptions(fragment).equals(Arrays.asList("Login button hidden", SEEDED)));
        drawer(activity, "Timestamp", 0);
        waitUntil(() -> descriptions(fragment).equals(Arrays.asList(SEEDED, "Login button hidden")));

        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(csir.cmore.lib.R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("login", false);
        waitUntil(() -> descriptions(fragment).equals(Arrays.asList("Login button hidden")));

        // Back from the create screen the filters are reset.
        activity.findViewById(R.id.fab).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateActivity.class.getName(), create.getComponent().getClassName());
        shadowOf(activity).receiveResult(create, 5, null);
        assertEquals("Issues", activity.getTitle().toString());
        assertEquals(0, activity.getFilterPreference("Status"));
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> descriptions(fragment).equals(Arrays.asList("Login button hidden")));

        drawer(activity, "Sync", -1);
        assertEquals(1, ShadowContentResolver.getStatus(server.account, IncidentContract.INCIDENT_CONTRACT.AUTHORITY).syncRequests);
    }

    @Test
    public void createIssueStoresItAndTheSyncUploadsIt() throws Exception {
        CreateActivity activity = Robolectric.buildActivity(CreateActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner_type)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_category)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.editText_description)).setText("Crash on start");
        activity.findViewById(R.id.fab).performClick();
        Uri picture = takePhoto(activity);
        assertEquals("1 file(s) selected", text(activity.getWindow().getDecorView(), R.id.textView_attachment_count));

        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(activity.isFinishing());
        assertEquals(5, shadowOf(activity).getResultCode());

        Cursor c = cr.query(IncidentContract.INCIDENT_CONTRACT.CONTENT_URI, new String[]{"_id"},
                "description = ?", new String[]{"Crash on start"}, null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        Incident incident = new IncidentProcessor(context).findById(id);
        assertEquals("upload", incident.getSyncStatus());
        assertEquals(Arrays.asList("Feature Request", "Mobile", "Low"), issueValues(id));
        IssueMessage issue = IssueMessage.findByMessageId(context, id);
        assertEquals("Feature Request", issue.getIssueType());
        assertEquals("Mobile", issue.getIssueCategory());
        assertEquals("Low", issue.getIssuePriority());
        c = cr.query(CommentContract.COMMENT_CONTRACT.CONTENT_URI, new String[]{"picUrl", "syncStatus"},
                "rootId = ?", new String[]{Long.toString(id)}, null);
        assertTrue(c.moveToFirst());
        assertEquals(picture.toString(), c.getString(0));
        assertEquals("upload", c.getString(1));
        c.close();

        server.sync(IncidentContract.INCIDENT_CONTRACT);
        long serverId = new IncidentProcessor(context).findById(id).getServerId();
        JSONObject uploaded = server.getObject("incident/" + serverId);
        assertEquals("Crash on start", uploaded.getString("description"));
        assertEquals(2, uploaded.getLong("ownerGroupId"));
        assertEquals(1, uploaded.getInt("commentCount"));
        assertEquals(Arrays.asList("Feature Request", "Mobile", "Low"), server.tagValues(serverId));
    }

    @Test
    public void aRotatedCreateScreenSavesIntoItsOneDraft() {
        CreateActivity activity = Robolectric.buildActivity(CreateActivity.class).setup().recreate().get();
        ((TextView) activity.findViewById(R.id.editText_description)).setText("Crash on start");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        Cursor c = cr.query(IncidentContract.INCIDENT_CONTRACT.CONTENT_URI, new String[]{"_id", "description"},
                "description IN (?, ?)", new String[]{"Crash on start", "New Incident"}, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("Low", IssueMessage.findByMessageId(context, c.getLong(0)).getIssuePriority());
        c.close();
    }

    @Test
    public void upFromANewIssueDiscardsTheDraft() {
        CreateActivity activity = Robolectric.buildActivity(CreateActivity.class).setup().get();
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("Issue discarded", ShadowToast.getTextOfLatestToast());
        Cursor c = cr.query(IncidentContract.INCIDENT_CONTRACT.CONTENT_URI, new String[]{"_id"},
                "description = ?", new String[]{"New Incident"}, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void issueDetailsShowTheIssueAndACommentIsAdded() throws Exception {
        CBugMainActivity main = Robolectric.buildActivity(CBugMainActivity.class).setup().get();
        DetailsActivity activity = openSeededIssue(main);
        View root = activity.getWindow().getDecorView();
        assertEquals(SEEDED, text(root, R.id.details_description));
        assertEquals("Bug Report", text(root, R.id.details_type));
        assertEquals("Core", text(root, R.id.details_category));
        assertEquals("Low", text(root, R.id.details_priority));
        assertEquals("Logged", text(root, R.id.details_status));
        ListView comments = root.findViewById(android.R.id.list);
        waitUntil(() -> comments.getAdapter().getCount() == 2); // the header and one comment
        assertEquals("Reported to maintenance", text(rows(comments).get(1), R.id.comment));
        assertEquals("Demo User", text(rows(comments).get(1), R.id.commentUsername));

        shadowOf(activity).clickMenuItem(R.id.action_attach);
        Uri picture = takePhoto(activity);
        assertEquals(View.VISIBLE, root.findViewById(R.id.image_section).getVisibility());
        ((TextView) root.findViewById(R.id.user_comment)).setText("Fixed, see the photo");
        root.findViewById(R.id.send_comment).performClick();

        Incident incident = new IncidentProcessor(context).findByServerId(100L);
        assertEquals(2, incident.getCommentCount().intValue());
        Cursor c = cr.query(CommentContract.COMMENT_CONTRACT.CONTENT_URI, new String[]{"picUrl", "syncStatus"},
                "description = ?", new String[]{"Fixed, see the photo"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(picture.toString(), c.getString(0));
        assertEquals("upload", c.getString(1));
        c.close();

        server.sync(IncidentContract.INCIDENT_CONTRACT);
        JSONArray onServer = server.getList("comment?$filter=rootMessageId eq 100&$orderby=messageId");
        assertEquals(2, onServer.length());
        assertEquals("Fixed, see the photo", onServer.getJSONObject(1).getString("description"));
        assertEquals("Image", onServer.getJSONObject(1).getJSONObject("mediaItem").getString("mediaType"));

        // The list's badge counts the own comment, and one that a sync brings from another client.
        ListView issues = openList(main, 1).getListView();
        waitUntil(() -> text(rows(issues).get(0), R.id.issue_comments).equals("2"));
        ContentValues values = new ContentValues();
        values.put("rootMessageId", "100");
        values.put("description", "Gate mended");
        new NetworkUtilities(context).httpMediaPost(server.address + "/api/comment", null, values);
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        waitUntil(() -> text(rows(issues).get(0), R.id.issue_comments).equals("3"));
    }

    @Test
    public void editIssueMarksTheChangesAndTheSyncPatchesThem() throws Exception {
        DetailsActivity details = openSeededIssue(Robolectric.buildActivity(CBugMainActivity.class).setup().get());
        shadowOf(details).clickMenuItem(R.id.action_edit);
        Intent intent = shadowOf(details).getNextStartedActivity();
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        assertEquals("Status: Logged", text(root, R.id.issue_status_value));
        assertEquals("Bug Report", ((Spinner) root.findViewById(R.id.spinner_type)).getSelectedItem());

        ((Spinner) root.findViewById(R.id.spinner_type)).setSelection(1);
        ((Spinner) root.findViewById(R.id.spinner_category)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) root.findViewById(R.id.editText_description)).setText("Broken fence, north and east gate");
        shadowOf(activity).clickMenuItem(R.id.action_save);

        Incident incident = new IncidentProcessor(context).findByServerId(100L);
        assertEquals("change", incident.getSyncStatus());
        assertEquals(Arrays.asList("Feature Request", "Portal", "Low"), issueValues(incident.getId()));
        assertEquals("Portal", IssueMessage.findByMessageId(context, incident.getId()).getIssueCategory());
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals("Broken fence, north and east gate", back.getStringExtra("description"));
        View reopened = Robolectric.buildActivity(DetailsActivity.class, back).setup().get().getWindow().getDecorView();
        assertEquals("Alice Mokoena", text(reopened, R.id.issue_username));
        assertFalse(text(reopened, R.id.details_timestamp).isEmpty());

        server.sync(IncidentContract.INCIDENT_CONTRACT);
        assertEquals("Broken fence, north and east gate", server.getObject("incident/100").getString("description"));
        assertEquals(Arrays.asList("Feature Request", "Portal", "Low"), server.tagValues(100));
    }
}
