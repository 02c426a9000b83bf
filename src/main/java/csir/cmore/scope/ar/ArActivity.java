/*
 * Shows a camera-based augmented reality view with markers for nearby geo users and incidents, and
 * hands over to the compass screen when the device is held flat. Each start, two data sources are
 * queried and their markers added to the shared ARData store. Accelerometer and magnetometer
 * readings are combined into an orientation. Once pitch and roll both fall under 20 degrees,
 * sensor listening stops and CompassActivity replaces this activity. Touching a marker shows its
 * name in a toast built once in onCreate.
 */
package csir.cmore.scope.ar;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jwetherell.augmented_reality.activity.AugmentedReality;
import com.jwetherell.augmented_reality.data.ARData;
import com.jwetherell.augmented_reality.data.DataSource;
import com.jwetherell.augmented_reality.ui.Marker;
import com.jwetherell.augmented_reality.widget.VerticalTextView;

import csir.cmore.scope.compass.CompassActivity;
import csir.cmore.sync.R;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ArActivity extends AugmentedReality {

    private static final String TAG = "ArActivity";

    private static final String locale = Locale.getDefault().getLanguage();

    /**
     * A single worker with room for one waiting task; with the default policy, a submit while the
     * worker is busy and the queue is full throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(1);
    private static final ThreadPoolExecutor exeService = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, queue);
    /**
     * Static, so the toast and its view are shared by all instances and replaced on each onCreate.
     */
    private static Toast myToast = null;
    private static VerticalTextView text = null;
    /**
     * Set once the switch to the compass starts, so sensor events that still arrive before
     * finish() takes effect do not launch the compass again.
     */
    private Boolean mSwitching = false;
    /**
     * Latest accelerometer and magnetometer readings; each sensor event overwrites its own array,
     * so both are needed to build the rotation matrix.
     */
    float[] mGravs = new float[3];
    float[] mGeoMags = new float[3];
    /**
     * 16 elements lets getRotationMatrix fill its 4x4 form.
     */
    float[] mRotationM = new float[16];
    float[] mInclinationM = new float[16];
    float[] mOrientation = new float[3];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myToast = new Toast(getApplicationContext());
        myToast.setGravity(Gravity.CENTER, 0, 0);
        text = new VerticalTextView(getApplicationContext());
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(params);
        text.setBackgroundResource(android.R.drawable.toast_frame);
        text.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Small);
        // Semi-transparent black shadow with a 2.75 px radius and no offset, keeping the text
        // readable over the camera image.
        text.setShadowLayer(2.75f, 0.0f, 0.0f, Color.parseColor("#BB000000"));
        myToast.setView(text);
        myToast.setDuration(Toast.LENGTH_SHORT);
    }

    @Override
    public void onStart() {
        super.onStart();

        ARData.getCurrentLocation();

        // New source instances are made on every start, so their cached marker lists are rebuilt
        // and both queries run again.
        DataSource PoiDataSource = new GeoUserDataSource(this);
        DataSource IncidentDataSource = new IncidentDataSource(this);
        ARData.addMarkers(PoiDataSource.getMarkers());
        ARData.addMarkers(IncidentDataSource.getMarkers());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected() item=" + item);

        // Returns true for every item, including ids not matched below.
        switch (item.getItemId()) {
            case R.id.showRadar:
                showRadar = !showRadar;
                item.setTitle((showRadar ? "Hide" : "Show") + " Radar");
                break;
            case R.id.showZoomBar:
                showZoomBar = !showZoomBar;
                item.setTitle((showZoomBar ? "Hide" : "Show") + " Zoom Bar");
                zoomLayout.setVisibility(showZoomBar ? LinearLayout.VISIBLE : LinearLayout.GONE);
                break;
            case R.id.exit:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
    }

    @Override
    public void onSensorChanged(SensorEvent evt) {
        // Serialises updates of the shared reading and matrix arrays across events.
        synchronized (this) {
            switch (evt.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(evt.values, 0, mGravs, 0, 3);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(evt.values, 0, mGeoMags, 0, 3);
                    break;
                // Other sensor types return here, skipping both the flat check and the superclass
                // handler.
                default:
                    return;
            }

            if (mGravs != null && mGeoMags != null) {
                // Returns false when the readings cannot give a rotation, for example in free
                // fall; the flat check is then skipped for this event.
                boolean rotationOK = SensorManager.getRotationMatrix(mRotationM, mInclinationM, mGravs, mGeoMags);
                if (rotationOK) {
                    // mOrientation holds azimuth, pitch and roll in radians; indices 1 and 2 are
                    // pitch and roll. Example: pitch 0.3 rad (about 17.2 degrees) and roll 0.1 rad
                    // (about 5.7 degrees) both pass, while pitch 0.4 rad (about 22.9 degrees) does
                    // not.
                    SensorManager.getOrientation(mRotationM, mOrientation);
                    SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);

                    synchronized (mSwitching) {
                        // Device held roughly flat (small pitch and roll): switch to the compass view
                        if (!mSwitching &&
                                Math.abs(Math.toDegrees(mOrientation[1])) < 20 &&
                                Math.abs(Math.toDegrees(mOrientation[2])) < 20) {
                            mSwitching = true;
                            // Stops further sensor callbacks to this activity before it hands
                            // over.
                            sm.unregisterListener(this);
                            Intent intent = new Intent(this, CompassActivity.class);
                            // NO_HISTORY keeps the compass screen out of the back stack once the
                            // user leaves it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        }
        // Accelerometer and magnetometer events still reach the superclass, including the event
        // that triggered the switch.
        super.onSensorChanged(evt);
    }

    @Override
    protected void markerTouched(Marker marker) {
        // The toast is shown with a name taken from the touched marker.
        text.setText(marker.getName());
        myToast.show();
    }

    @Override
    protected void updateDataOnZoom() {
        super.updateDataOnZoom();
        ARData.getCurrentLocation();
    }

}
