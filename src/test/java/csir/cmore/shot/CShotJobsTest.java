package csir.cmore.shot;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import csir.cmore.TestDevice;
import csir.cmore.TestServer;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.sync.R;
import csir.cmore.sync.sos.SOSActivity;

import static csir.cmore.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cShot form against the server stand-in ("Shot" of "Environmental Protection" is tag 12 with
 * the fields 23 bearing, 24 shots, 25 distance, 26 reported by) and the incident sync, run as the
 * sync manager runs it. AsyncTasks run on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.ShadowSyncManager.class})
public class CShotJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE));
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        registerSyncAdapters(IncidentContract.INCIDENT_CONTRACT);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix(-25.75, 28.28));
        sensors.addSensor(rotation);
        server = TestServer.signIn(app, "demo", "demo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void sense(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    /** The server's values of the uploaded incident's one tag, in field order; the tag id first. */
    private List<String> uploaded(String description) throws Exception {
        Cursor c = app.getContentResolver().query(IncidentContract.INCIDENT_CONTRACT.CONTENT_URI,
                new String[]{"serverId"}, "description = ?", new String[]{description}, null);
        assertTrue(c.moveToFirst());
        long serverId = c.getLong(0);
        c.close();
        List<String> out = new ArrayList<>();
        out.add(server.getList("message/tag?$filter=messageId eq " + serverId).getJSONObject(0).getString("tagId"));
        out.addAll(server.tagValues(serverId));
        return out;
    }

    @Test
    public void aShotSavedAfterTheFirstSyncIsTaggedWithItsFieldsAndUploaded() throws Exception {
        CShotMainActivity early = Robolectric.buildActivity(CShotMainActivity.class).setup().get();
        shadowOf(early).clickMenuItem(R.id.action_main_save);
        assertEquals("Finish syncing Cmore before creating cShot events", ShadowToast.getTextOfLatestToast());
        assertFalse(early.isFinishing());
        server.sync(IncidentContract.INCIDENT_CONTRACT);

        // Recreated (e.g. turned) the form's fragment comes back from the saved state.
        ActivityController<CShotMainActivity> controller = Robolectric.buildActivity(CShotMainActivity.class).setup();
        controller.recreate();
        CShotMainActivity shot = controller.get();
        View root = shot.getWindow().getDecorView();
        assertEquals("-25.75000", text(root, R.id.textLatitude));
        assertEquals("28.28000", text(root, R.id.textLongitude));
        assertEquals("1400m", text(root, R.id.textAltitude));
        assertEquals("5m", text(root, R.id.textAccuracy));

        // Facing east; once the compass has given readings its bearing replaces the typed one.
        assertEquals(View.VISIBLE, root.findViewById(R.id.manual_compass).getVisibility());
        sense(rotation, 0, 0, (float) -Math.sin(Math.PI / 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, root.findViewById(R.id.auto_compass).getVisibility());
        String bearing = text(root, R.id.textBearing);
        assertTrue(bearing, Integer.parseInt(bearing) > 45 && Integer.parseInt(bearing) < 135);

        ((SeekBar) root.findViewById(R.id.seekDistance)).setProgress(25);
        assertEquals("2.5", text(root, R.id.textKm));
        root.findViewById(R.id.radioButton3).performClick();
        root.findViewById(R.id.imageSpeak).performClick();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("three shots near the river")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertEquals("Three shots near the river", text(root, R.id.editDescription));
        shadowOf(shot).clickMenuItem(R.id.action_main_save);
        assertTrue(shot.isFinishing());

        // Without a bearing nothing is saved; a typed bearing is taken modulo 360; an empty
        // description gets a default.
        CShotMainActivity typed = Robolectric.buildActivity(CShotMainActivity.class).setup().get();
        shadowOf(typed).clickMenuItem(R.id.action_main_save);
        assertFalse(typed.isFinishing());
        assertEquals(0, new IncidentProcessor(app).getEntities(new String[]{"Heard a shot"}, "description = ?").size());
        ((TextView) typed.findViewById(R.id.textBearingInput)).setText("370");
        shadowOf(typed).clickMenuItem(R.id.action_main_save);
        assertTrue(typed.isFinishing());
        assertEquals(2, ShadowContentResolver.getStatus(server.account, IncidentContract.INCIDENT_CONTRACT.AUTHORITY).syncRequests);

        server.sync(IncidentContract.INCIDENT_CONTRACT);
        assertEquals(Arrays.asList("12", bearing, "3", "2.5", "demo"), uploaded("Three shots near the river"));
        assertEquals(Arrays.asList("12", "10", "1", "0.0", "demo"), uploaded("Heard a shot"));
    }

    @Test
    public void theSosScreensCompassFallsBackWhenItsRotationSensorIsSilent() {
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(magnetometer);
        sensors.addSensor(accelerometer);
        SOSActivity sos = Robolectric.buildActivity(SOSActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Rotation fusion sensor not working. Trying other sensors...", ShadowToast.getTextOfLatestToast());

        // Flat, its top to magnetic north.
        sense(magnetometer, 0, 20, -30);
        sense(accelerometer, 0, 0, 9.81f);
        assertFalse(text(sos.getWindow().getDecorView(), R.id.textBearing).isEmpty());
    }
}
