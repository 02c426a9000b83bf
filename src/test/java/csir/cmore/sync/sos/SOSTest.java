package csir.cmore.sync.sos;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import csir.cmore.TestDevice;
import csir.cmore.TestServer;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.support.NotificationHelper;
import csir.cmore.sync.R;
import csir.cmore.track.TrackService;

import static csir.cmore.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SOS jobs against the server stand-in (tag "SOS" of "System" is server id 11, "Shot" of
 * "Environmental Protection" 12), for the account that the login makes after its first sync. The
 * server's answers arrive on OkHttp's threads and the audio comment after the receiver's 15 s clip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestDevice.ShadowSyncManager.class)
public class SOSTest {

    private static final String SOS_TEXT = "SOS! demo needs assistance.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private TestServer server;
    private ServiceController<SOSService> service;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        server = TestServer.signIn(context, "demo", "demo");
        server.sync(IncidentContract.INCIDENT_CONTRACT);
    }

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        server.stop();
    }

    /** The server's message tags of the given tag, each with its event's messageId. */
    private JSONArray tagged(long tagId) {
        try {
            return server.getList("message/tag?$filter=tagId eq " + tagId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private JSONArray comments(long eventId) {
        try {
            return server.getList("comment?$filter=rootMessageId eq " + eventId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The clip file that the recorder writes; Robolectric's recorder writes none. */
    private static void recorded(String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '-', 'W', 'B', '\n'});
    }

    /** Two presses of the power button: screen off, on, off, on in quick succession. */
    private void pressPowerTwice() {
        for (String action : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON,
                Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON}) {
            context.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void powerButtonPanicSendsTheSOSWithAudioAndKeepsItForTheSyncWhenOffline() throws Exception {
        Location fix = gpsFix(-25.7479, 28.2293);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        service = Robolectric.buildService(SOSService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        pressPowerTwice();
        assertEquals(TrackService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Notification sos = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHelper.SOS_ID);
        assertEquals(SOSActivity.class.getName(), shadowOf(sos.contentIntent).getSavedIntent().getComponent().getClassName());
        waitUntil(() -> tagged(11).length() == 1);
        long eventId = tagged(11).getJSONObject(0).getLong("messageId");
        JSONObject event = server.getObject("incident/" + eventId);
        assertEquals(SOS_TEXT, event.getString("description"));
        assertEquals(-25.7479, event.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1), 1e-9);
        recorded(CmoreConstants.getMediaFolder(context) + File.separator + eventId + ".amr");
        waitUntil(() -> comments(eventId).length() == 1);
        assertEquals("SOS Incident Audio", comments(eventId).getJSONObject(0).getString("description"));
        assertTrue(comments(eventId).getJSONObject(0).has("mediaItem"));
        assertTrue(new AccountHelper(context).isSOSMode());

        // With the server out of reach the incident, its SOS tag and the clip are kept for the sync.
        AccountManager.get(context).setUserData(server.account, CmoreConstants.KEY_SERVER_ADDRESS, "http://127.0.0.1:1/za/cmore");
        pressPowerTwice();
        String[] comment = new String[2];
        waitUntil(() -> {
            Cursor c = context.getContentResolver().query(CommentContract.COMMENT_CONTRACT.CONTENT_URI,
                    new String[]{"rootId", "picUrl"}, "description = ?", new String[]{"Incident Audio"}, null);
            boolean found = c.moveToFirst();
            if (found) {
                comment[0] = c.getString(0);
                comment[1] = c.getString(1);
            }
            c.close();
            return found;
        });
        long localId = Long.parseLong(comment[0]);
        Cursor c = context.getContentResolver().query(IncidentContract.INCIDENT_CONTRACT.CONTENT_URI,
                new String[]{"description", "syncStatus"}, "_id = ?", new String[]{comment[0]}, null);
        assertTrue(c.moveToFirst());
        assertEquals(SOS_TEXT, c.getString(0));
        assertEquals("upload", c.getString(1));
        c.close();
        Tag sosTag = Tag.findTagByName(context, "SOS", TagDomain.findByName(context, "System").getId());
        assertTrue(new MessageTagProcessor(context).getLocalId(sosTag.getId(), localId) > 0);
        recorded(comment[1]);

        AccountManager.get(context).setUserData(server.account, CmoreConstants.KEY_SERVER_ADDRESS, server.address);
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        assertEquals(2, tagged(11).length());
        long uploadedId = tagged(11).getJSONObject(1).getLong("messageId");
        assertTrue(comments(uploadedId).getJSONObject(0).has("mediaItem"));
    }

    @Test
    public void sosScreenOfflineKeepsTheSOSForTheSync() throws Exception {
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(server.account, IncidentContract.INCIDENT_CONTRACT.AUTHORITY, true);
        int requests = sync.syncRequests;
        AccountManager.get(context).setUserData(server.account, CmoreConstants.KEY_SERVER_ADDRESS, "http://127.0.0.1:1/za/cmore");
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix(-25.7479, 28.2293));
        SOSActivity activity = Robolectric.buildActivity(SOSActivity.class).setup().get();
        activity.findViewById(R.id.sos_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> sync.syncRequests > requests);

        AccountManager.get(context).setUserData(server.account, CmoreConstants.KEY_SERVER_ADDRESS, server.address);
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        JSONArray shot = tagged(12);
        assertEquals(1, shot.length());
        JSONObject event = server.getObject("incident/" + shot.getJSONObject(0).getLong("messageId"));
        assertEquals(SOS_TEXT, event.getString("description"));
        assertEquals(-25.7479, event.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1), 1e-4);
    }

    @Test
    public void sosScreenKeepsTheSOSForTheSyncWhenTheServerRefusesIt() throws Exception {
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(server.account, IncidentContract.INCIDENT_CONTRACT.AUTHORITY, true);
        int requests = sync.syncRequests;
        AccountManager am = AccountManager.get(context);
        String token = am.getUserData(server.account, "authtoken");
        am.setUserData(server.account, "authtoken", "expired");
        SOSActivity activity = Robolectric.buildActivity(SOSActivity.class).setup().get();
        activity.findViewById(R.id.sos_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> sync.syncRequests > requests || new AccountHelper(context).isSOSMode());
        assertFalse(new AccountHelper(context).isSOSMode());

        am.setUserData(server.account, "authtoken", token);
        server.sync(IncidentContract.INCIDENT_CONTRACT);
        assertEquals(1, tagged(12).length());
    }

    @Test
    public void sosScreenShowsThePositionAndSendsAndDiscardsTheSOS() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        ActivityController<SOSActivity> controller = Robolectric.buildActivity(SOSActivity.class).setup();
        SOSActivity activity = controller.get();
        assertEquals(SOSService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        View root = activity.getWindow().getDecorView();
        Button button = root.findViewById(R.id.sos_button);
        assertEquals("SEND SOS", button.getText().toString());

        // Facing east, then a fix.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, (float) -Math.sin(Math.PI / 4)}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("90", text(root, R.id.textBearing));
        assertEquals(View.VISIBLE, root.findViewById(R.id.auto_compass).getVisibility());
        Location fix = gpsFix(-25.7479, 28.2293);
        fix.setAltitude(1350);
        fix.setAccuracy(8);
        shadowOf(gps).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-25.74790", text(root, R.id.textLatitude));
        assertEquals("28.22930", text(root, R.id.textLongitude));
        assertEquals("1350m", text(root, R.id.textAltitude));
        assertEquals("8m", text(root, R.id.textAccuracy));

        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send SOS", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> button.getText().toString().equals("SOS Sent"));
        JSONArray shot = tagged(12);
        assertEquals(1, shot.length());
        JSONObject event = server.getObject("incident/" + shot.getJSONObject(0).getLong("messageId"));
        assertEquals("SOS! Need Assistance", event.getString("description"));
        assertEquals(28.2293, event.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 1e-9);
        assertEquals("demo", server.getList("message/tagvalue?$filter=messageTagId eq " + shot.getJSONObject(0).getLong("id")
                + " and tagMetaFieldId eq 26").getJSONObject(0).getString("value"));
        AccountHelper account = new AccountHelper(context);
        assertTrue(account.isSOSMode());

        // Discarding it turns SOS mode off and leaves the first sync's status, which cShot needs.
        button.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard SOS", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SEND SOS", button.getText().toString());
        assertFalse(account.isSOSMode());
        assertTrue(account.initSyncStatusEquals(AccountHelper.INIT_DATA_SYNCED));

        // Leaving the screen stops the compass's sensors and location updates.
        controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }
}
