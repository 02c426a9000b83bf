package csir.cmore.scope;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jwetherell.augmented_reality.activity.AugmentedReality;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;

import csir.cmore.TestDevice;
import csir.cmore.TestServer;
import csir.cmore.lib.providers.GeoUserContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.InterestContract;
import csir.cmore.scope.ar.ArActivity;
import csir.cmore.scope.compass.CompassActivity;
import csir.cmore.scope.compass.ListActivity;
import csir.cmore.sync.R;

import static csir.cmore.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cScope jobs against the server stand-in (seeded near -25.75, 28.28: the incident "Broken
 * fence at the north gate", alice's last location, the interest "North gate"), with the syncs run
 * as the sync manager runs them. AsyncTasks wait in a queue until runTasks, as they would wait for
 * a background thread, so the code after an execute() runs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.ShadowSyncManager.class})
public class CScopeJobsTest {

    private static final String FENCE = "Broken fence at the north gate";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE));
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        registerSyncAdapters(IncidentContract.INCIDENT_CONTRACT);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix(-25.75, 28.28));
        sensors.addSensor(rotation);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        server = TestServer.signIn(app, "demo", "demo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void syncAll() {
        server.sync(IncidentContract.INCIDENT_CONTRACT, InterestContract.INTEREST_CONTRACT, GeoUserContract.GEO_USER_CONTRACT);
    }

    private void runTasks() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!tasks.isEmpty()) {
            tasks.poll().run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void sense(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("CscopePreferences", 0);
    }

    private JSONArray designations() throws Exception {
        return server.getList("Client/Action/Designation");
    }

    /** The target list as the compass's "cList" item starts it. */
    private ListActivity openList(CompassActivity compass) {
        shadowOf(compass).clickMenuItem(R.id.cList);
        Intent intent = shadowOf(compass).peekNextStartedActivityForResult().intent;
        assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ListActivity.class, intent).setup().get();
    }

    private static Fragment tab(ListActivity list, int position) {
        list.getActionBar().setSelectedNavigationItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Hands the list's answer back to the compass, as the platform does when the list finishes. */
    private void answer(CompassActivity compass, ListActivity list) {
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(compass).receiveResult(shadowOf(compass).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(list).getResultIntent());
        runTasks();
    }

    @Test
    public void compassShowsItsReadingsAndTheRadarOfTheSyncedPoints() {
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        CompassActivity compass = controller.get();
        assertTrue(ContentResolver.getSyncAutomatically(server.account, InterestContract.INTEREST_CONTRACT.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(server.account, GeoUserContract.GEO_USER_CONTRACT.AUTHORITY));
        assertEquals("-25.75000", text(compass, R.id.cLatitude));
        assertEquals("28.28000", text(compass, R.id.cLongitude));
        assertEquals("1400m", text(compass, R.id.cAltitude));
        assertEquals("5m", text(compass, R.id.cAccuracy));

        // Lying flat, its top to magnetic east.
        sense(rotation, 0, 0, (float) -Math.sin(Math.PI / 4));
        float declination = new GeomagneticField(-25.75f, 28.28f, 1400, System.currentTimeMillis()).getDeclination();
        assertEquals(Long.toString(Math.round((90 + declination + 360) % 360)), text(compass, R.id.cHeading));

        // The syncs the compass asked for fill the radar at the next fix; a point without a
        // longitude is left out, and the points after it still show.
        ContentValues noLongitude = new ContentValues();
        noLongitude.put("description", "Half a position");
        noLongitude.put("latitude", -25.75);
        app.getContentResolver().insert(InterestContract.INTEREST_CONTRACT.CONTENT_URI, noLongitude);
        syncAll();
        locations.simulateLocation(gpsFix(-25.7502, 28.2803));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-25.75020", text(compass, R.id.cLatitude));
        shadowOf(compass).clickMenuItem(R.id.cList);
        Intent list = shadowOf(compass).getNextStartedActivityForResult().intent;
        assertEquals(-25.7502, list.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(1400, list.getDoubleExtra("altitude", 0), 0);
        ArrayList<String> radar = new ArrayList<>();
        for (RadarPoint point : list.<RadarPoint>getParcelableArrayListExtra("RadarPoints"))
            radar.add(point.getType() + " " + point.getDescription());
        assertEquals(Arrays.asList("Incident " + FENCE, "GeoUser alice", "Interest North gate"), radar);

        controller.pause();
        assertFalse(ContentResolver.getSyncAutomatically(server.account, GeoUserContract.GEO_USER_CONTRACT.AUTHORITY));
    }

    @Test
    public void compassAsksToEnableTheGpsWhenItIsOff() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("cScope needs to access your device's location", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());

        // Back from the settings with the GPS still off, the user declines.
        controller.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aTargetPickedFromTheListIsDesignatedOnTheServerAndRemovingItStopsIt() throws Exception {
        syncAll();
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
        ListActivity list = openList(compass);
        ActionBar bar = list.getActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals("GPS LOCATION", bar.getTabAt(3).getText().toString());
        String[] shown = {"alice", FENCE, "North gate"};
        for (int i = 2; i >= 0; i--) {
            ListView rows = ((ListFragment) tab(list, i)).getListView();
            assertEquals(shown[i], 1, rows.getAdapter().getCount());
            View row = rows.getAdapter().getView(0, null, rows);
            assertEquals(shown[i], ((TextView) row.findViewById(R.id.rpDescription)).getText().toString());
            if (i == 0)
                rows.performItemClick(row, 0, 0);
        }
        RadarPoint alice = shadowOf(list).getResultIntent().getParcelableExtra("Target");
        answer(compass, list);

        assertEquals("alice", text(compass, R.id.cTarget));
        JSONObject designation = designations().getJSONObject(0);
        assertEquals(1, designations().length());
        assertEquals(alice.getServerId(), designation.getLong("targetId"));
        assertEquals("Client", designation.getString("targetType"));
        assertEquals("start", designation.getString("status"));
        assertEquals(designation.getLong("id"), prefs().getLong("clientActionId", 0));

        shadowOf(compass).clickMenuItem(R.id.cRemove);
        runTasks();
        assertEquals("stop", designations().getJSONObject(0).getString("status"));
        assertEquals("", text(compass, R.id.cTarget));
        assertEquals(0, prefs().getLong("targetId", -1));
    }

    @Test
    public void theManualTargetIsStoredAsALocalInterest() throws Exception {
        Location low = gpsFix(-25.75, 28.28);
        low.setAltitude(-12);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, low);
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
        ListActivity list = openList(compass);
        View manual = tab(list, 3).getView();
        TextView latitude = manual.findViewById(R.id.edit_latitude);
        assertEquals("-25.75000", latitude.getText().toString());
        manual.findViewById(R.id.vertical_indication).performClick();
        assertEquals("25.75000", latitude.getText().toString());
        assertEquals("N", ((TextView) manual.findViewById(R.id.vertical_indication)).getText().toString());
        // A lone minus sign, as the sign toggle leaves in an empty field, is not saved.
        latitude.setText("");
        manual.findViewById(R.id.vertical_indication).performClick();
        manual.findViewById(R.id.set_target_button).performClick();
        assertEquals("Enter latitude and longitude", ShadowToast.getTextOfLatestToast());
        latitude.setText("-25.8");
        ((TextView) manual.findViewById(R.id.edit_longitude)).setText("28.3");
        // A second save replaces the first.
        manual.findViewById(R.id.set_target_button).performClick();
        manual.findViewById(R.id.set_target_button).performClick();

        Cursor c = app.getContentResolver().query(InterestContract.INTEREST_CONTRACT.CONTENT_URI,
                new String[]{"description", "latitude", "altitude", "syncStatus"}, "serverId = ?", new String[]{"-1"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("GPS: -25.8, 28.3", c.getString(0));
        assertEquals(-25.8, c.getDouble(1), 1e-5);
        assertEquals(-12, c.getInt(2));
        assertEquals("synchronised", c.getString(3));
        c.close();

        answer(compass, list);
        assertEquals("GPS: -25.8, 28.3", text(compass, R.id.cTarget));
        // About 5.9 km south-south-east, before any fix matches it on the radar.
        long meters = Long.parseLong(text(compass, R.id.cDistance).replace("m", ""));
        assertTrue(meters > 5000 && meters < 7000);
        assertEquals(160, Long.parseLong(text(compass, R.id.cBearing)), 5);
        assertEquals(0, designations().length());
    }

    @Test
    public void aTargetFromIncidentDetailsIsConfirmedAndAfterARestartLoadedFromTheServer() throws Exception {
        syncAll();
        // As "Designate to cScope" on the incident's details starts it (DetailFragment.callCompass).
        Intent designate = new Intent(Intent.ACTION_MAIN).setClassName("csir.cmore.sync", CompassActivity.class.getName())
                .putExtra("targetId", 100L).putExtra("targetType", "Message").putExtra("clientActionId", (Long) null);

        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class, designate).setup();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Target Confirmation", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertEquals(FENCE, text(controller.get(), R.id.cTarget));
        assertEquals(100, prefs().getLong("targetId", 0));
        assertEquals("Message", prefs().getString("targetType", null));
        assertTrue(prefs().getBoolean("compassAck", false));
        controller.pause().stop().destroy();

        // 30 km east the fence is off the radar, so the reopened compass fetches it.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix(-25.75, 28.58));
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
        runTasks();
        assertEquals(FENCE, text(compass, R.id.cTarget));
        long meters = Long.parseLong(text(compass, R.id.cDistance).replace("m", ""));
        assertTrue(meters > 20000 && meters < 40000);
    }

    @Test
    public void compassHeldUprightOpensTheArViewWhichShowsTheMarkersAndReturnsWhenLaidFlat() {
        syncAll();
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        // Rolled 90 degrees: upright in landscape.
        sense(rotation, 0, (float) Math.sin(Math.PI / 4), 0);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ArActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        ArActivity ar = Robolectric.buildActivity(ArActivity.class, intent).setup().get();
        // Upright, its back to alice: gravity along the device's y axis, the horizontal field turned by her bearing
        // from magnetic north (her true bearing less the declination).
        float[] toAlice = new float[2];
        Location.distanceBetween(-25.75, 28.28, -25.754, 28.279, toAlice);
        double bearing = Math.toRadians(toAlice[1] - new GeomagneticField(-25.75f, 28.28f, 1400, System.currentTimeMillis()).getDeclination());
        sense(magnetometer, (float) (-20 * Math.sin(bearing)), -30, (float) (-20 * Math.cos(bearing)));
        sense(accelerometer, 0, 9.81f, 0);
        ViewGroup frame = (ViewGroup) ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0);
        View markers = frame.getChildAt(0);
        markers.draw(new Canvas(Bitmap.createBitmap(markers.getWidth(), markers.getHeight(), Bitmap.Config.ARGB_8888)));
        markers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                markers.getWidth() / 2f, markers.getHeight() / 2f, 0));
        assertEquals("alice", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        shadowOf(ar).clickMenuItem(R.id.showRadar);
        assertFalse(AugmentedReality.showRadar);
        shadowOf(ar).clickMenuItem(R.id.showZoomBar);
        assertEquals(View.GONE, frame.getChildAt(1).getVisibility());
        shadowOf(ar).clickMenuItem(R.id.showRadar);
        shadowOf(ar).clickMenuItem(R.id.showZoomBar);
        assertTrue(AugmentedReality.showRadar);
        assertEquals(View.VISIBLE, frame.getChildAt(1).getVisibility());

        sense(accelerometer, 0, 0, 9.81f);
        Intent back = shadowOf(ar).getNextStartedActivity();
        assertEquals(CompassActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue(ar.isFinishing());
    }
}
