package csir.cmore.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.Manifest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import csir.cmore.TestDevice;
import csir.cmore.TestServer;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.ChatMessage;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.process.ChatMessageProcessor;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.providers.*;
import csir.cmore.lib.support.NotificationHelper;
import host.HostRunner;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sync adapter against the server stand-in, run as the sync manager runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private TestServer server;

    @Before
    public void signIn() throws Exception {
        server = TestServer.signIn(context, "demo", "demo");
    }

    @After
    public void stop() {
        server.stop();
    }

    private int count(BaseContract contract, String selection, String... args) {
        return resolver.query(contract.CONTENT_URI, new String[]{"_id"}, selection, args, null).getCount();
    }

    private long insert(BaseContract contract, ContentValues values) {
        return ContentUris.parseId(resolver.insert(contract.CONTENT_URI, values));
    }

    @Test
    public void incidentSyncPullsTheServersDataAndUploadsLocalOnes() throws Exception {
        server.sync(IncidentContract.INCIDENT_CONTRACT);

        assertEquals(3, count(TagContract.TAG_CONTRACT, null));
        assertEquals(1, count(WorkflowContract.WORKFLOW_CONTRACT, null));
        assertEquals(4, count(StepContract.STEP_CONTRACT, null));
        assertEquals(2, count(UserContract.USER_CONTRACT, null));
        assertEquals(1, count(ResourceContract.RESOURCE_CONTRACT, null));
        Incident fence = new IncidentProcessor(context).findByServerId(100L);
        assertEquals("Broken fence at the north gate", fence.getDescription());
        assertEquals(1, count(CommentContract.COMMENT_CONTRACT, "rootId = ?", fence.getId().toString()));
        assertEquals(1, count(MessageTagContract.MESSAGE_TAG_CONTRACT, "messageId = ?", fence.getId().toString()));
        assertTrue(new AccountHelper(context).initSyncStatusEquals(AccountHelper.INIT_DATA_SYNCED));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertFalse(broadcasts.get(broadcasts.size() - 1).getBooleanExtra("SyncStatus", true));

        // an incident made on the phone, tagged "Shot" with one value, and a comment on the fence
        long shot = new TagProcessor(context).getLocalId(12L);
        long reportedBy = new TagFieldProcessor(context).getLocalId(26L);
        ContentValues incident = new ContentValues();
        incident.put("syncStatus", "upload");
        incident.put("description", "Shots heard");
        incident.put("timestamp", "2026-12-17T10:00:00");
        incident.put("local", true);
        long incidentId = insert(IncidentContract.INCIDENT_CONTRACT, incident);
        ContentValues tag = new ContentValues();
        tag.put("syncStatus", "upload");
        tag.put("tagId", shot);
        tag.put("messageId", incidentId);
        long tagId = insert(MessageTagContract.MESSAGE_TAG_CONTRACT, tag);
        ContentValues value = new ContentValues();
        value.put("syncStatus", "upload");
        value.put("tagFieldId", reportedBy);
        value.put("messageTagId", tagId);
        value.put("value", "Demo");
        insert(TagValueContract.TAG_VALUE_CONTRACT, value);
        ContentValues comment = new ContentValues();
        comment.put("syncStatus", "upload");
        comment.put("rootId", fence.getId());
        comment.put("serverRootId", 100);
        comment.put("description", "Fixed");
        long commentId = insert(CommentContract.COMMENT_CONTRACT, comment);

        server.sync(IncidentContract.INCIDENT_CONTRACT);

        Long incidentServerId = new IncidentProcessor(context).findById(incidentId).getServerId();
        JSONObject posted = server.getObject("incident/" + incidentServerId);
        assertEquals("Shots heard", posted.getString("description"));
        JSONArray values = server.getList("Message/TagValue?$filter=messageTagId ge "
                + new MessageTagProcessor(context).findById(tagId).getServerId());
        assertEquals("Demo", values.getJSONObject(0).getString("value"));
        Long commentServerId = new CommentProcessor(context).findById(commentId).getServerId();
        JSONArray comments = server.getList("comment?$filter=messageId eq " + commentServerId);
        assertEquals("Fixed", comments.getJSONObject(0).getString("description"));
    }

    /** A post of Alice's, with her own token; the server's answer. */
    private String alicePosts(String path, RequestBody body) throws Exception {
        String token = new NetworkUtilities(context).authenticate("alice", "alice", server.address);
        return new OkHttpClient().newCall(new Request.Builder().url(server.address + "/api/" + path)
                .header("Authorization", "Token " + token).post(body).build()).execute().body().string();
    }

    @Test
    public void aliceCommentOnAnIncidentOfASubscribedTagAlerts() throws Exception {
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        new AccountHelper(context).addTagNotification("12");
        JSONObject shot = new JSONObject().put("description", "Shots near the dam")
                .put("tags", new JSONArray().put(new JSONObject().put("tagId", 12)));
        String id = new JSONObject(alicePosts("v2/messages/events",
                RequestBody.create(MediaType.parse("application/json"), shot.toString()))).getString("messageId");
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        alicePosts("comment", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("rootMessageId", id).addFormDataPart("description", "Two more shots").build());
        server.sync(IncidentContract.INCIDENT_CONTRACT);

        Notification alert = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHelper.EVENT_ID);
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Two more shots"));
    }

    @Test
    @Config(shadows = {HostRunner.NetStats.class, HostRunner.Buckets.class})
    public void incidentSyncPostsTheMobileDataUsedSinceTheLastPost() throws Exception {
        HostRunner.NetStats.install(context);
        int uid = HostRunner.NetStats.use(context, 120000, 30000, context.getPackageName());
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        HostRunner.NetStats.use(context, 5000, 1000, context.getPackageName());
        HostRunner.NetStats.use(context, 5000, 1000, context.getPackageName());
        server.sync(IncidentContract.INCIDENT_CONTRACT, IncidentContract.INCIDENT_CONTRACT);

        // one report a sync with new usage: the new buckets summed per uid
        JSONArray reports = server.getList("v2/clients/data_usage");
        assertEquals(2, reports.length());
        JSONObject last = reports.getJSONObject(1).getJSONArray("usage").getJSONObject(0);
        assertEquals(uid, last.getInt("uid"));
        assertEquals(10000, last.getLong("rxBytes"));
        assertEquals(2000, last.getLong("txBytes"));

        // before Android 6.0 there are no network statistics to report
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        HostRunner.NetStats.use(context, 5000, 1000, context.getPackageName());
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        assertEquals(2, server.getList("v2/clients/data_usage").length());
    }

    @Test
    public void chatSyncPullsChatsAndUploadsASentMessage() throws Exception {
        server.sync(ChatContract.CHAT_CONTRACT);

        ChatProcessor chats = new ChatProcessor(context);
        Long chatId = chats.getLocalId(108L);
        assertEquals(1, count(ChatMessageContract.CHAT_MESSAGE_CONTRACT, "Id = ?", chatId.toString()));

        ChatMessage message = new ChatMessage("On my way", 108L, chatId, 1L);
        chats.NewUserChatMessage(message);
        server.sync(ChatContract.CHAT_CONTRACT);

        Long serverId = new ChatMessageProcessor(context).findById(message.getId()).getServerId();
        JSONObject sent = server.getObject("chat?id=" + serverId);
        assertEquals("On my way", sent.getString("text"));
        assertEquals(108, sent.getLong("userGroupId"));
    }

    @Test
    public void geoUserAndInterestSyncsFillTheirTables() {
        server.sync(InterestContract.INTEREST_CONTRACT);
        assertEquals(1, count(InterestContract.INTEREST_CONTRACT, "serverId = ?", "90"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = TestDevice.gpsFix(-25.75, 28.28);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        server.sync(GeoUserContract.GEO_USER_CONTRACT);
        assertEquals(1, count(GeoUserContract.GEO_USER_CONTRACT, "username = ?", "alice"));
    }
}
