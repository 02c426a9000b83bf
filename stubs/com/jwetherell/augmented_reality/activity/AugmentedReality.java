package com.jwetherell.augmented_reality.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jwetherell.augmented_reality.data.ARData;
import com.jwetherell.augmented_reality.ui.Marker;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the augmented-reality library's base activity, which no registry serves. There is
 * no camera: a plain view draws ARData's markers that lie within its radius and within 30 degrees
 * of where the back of the device points (from the accelerometer and magnetometer, turned to true
 * north by the declination at the GPS position), across the screen by their bearing, plus a small
 * radar of those within its radius, heading up. The GPS keeps ARData's location; a zoom bar of 1 to
 * 20 km sets its radius. A touched marker goes to markerTouched.
 */
public class AugmentedReality extends Activity
        implements SensorEventListener, LocationListener, View.OnTouchListener {

    private static final String TAG = "AugmentedReality";
    private static final float HALF_VIEW_DEGREES = 30;
    private static final float RADAR_RADIUS = 80;

    public static boolean showRadar = true;
    public static boolean showZoomBar = true;
    protected static LinearLayout zoomLayout;

    private SeekBar mZoomBar;
    private MarkerView mMarkerView;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private final float[] mRotation = new float[9];
    private final float[] mCameraRotation = new float[9];
    private final float[] mOrientation = new float[3];
    private float mAzimuth, mDeclination;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMarkerView = new MarkerView(this);
        mMarkerView.setOnTouchListener(this);

        mZoomBar = new SeekBar(this);
        mZoomBar.setMax(19);
        mZoomBar.setProgress(19);
        mZoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateDataOnZoom();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        zoomLayout = new LinearLayout(this);
        zoomLayout.addView(mZoomBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        zoomLayout.setVisibility(showZoomBar ? View.VISIBLE : View.GONE);

        FrameLayout frame = new FrameLayout(this);
        frame.addView(mMarkerView);
        frame.addView(zoomLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(frame);
        updateDataOnZoom();
    }

    /**
     * Listens to the sensors and the GPS, and sets ARData's location from the last known fix
     * before it returns.
     */
    @Override
    public void onStart() {
        super.onStart();
        SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);

        LocationManager locations = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (last != null) {
                onLocationChanged(last);
            }
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission", e);
        }
    }

    @Override
    protected void onStop() {
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onStop();
    }

    @Override
    public void onSensorChanged(SensorEvent evt) {
        float[] values = evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER ? mGravity : mGeomagnetic;
        System.arraycopy(evt.values, 0, values, 0, 3);
        if (SensorManager.getRotationMatrix(mRotation, null, mGravity, mGeomagnetic)) {
            // The device is held upright, looking out of its back as a camera would
            SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_X, SensorManager.AXIS_Z,
                    mCameraRotation);
            SensorManager.getOrientation(mCameraRotation, mOrientation);
            mAzimuth = (float) Math.toDegrees(mOrientation[0]) + mDeclination;
            mMarkerView.postInvalidate();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(Location location) {
        ARData.setCurrentLocation(location);
        mDeclination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), System.currentTimeMillis()).getDeclination();
        mMarkerView.postInvalidate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (Map.Entry<RectF, Marker> shown : mMarkerView.mShown.entrySet()) {
                if (shown.getKey().contains(event.getX(), event.getY())) {
                    markerTouched(shown.getValue());
                    break;
                }
            }
        }
        return true;
    }

    protected void markerTouched(Marker marker) {
    }

    /**
     * Sets ARData's radius from the zoom bar.
     */
    protected void updateDataOnZoom() {
        ARData.setRadius(mZoomBar.getProgress() + 1);
    }

    /**
     * Draws the markers, and remembers where, for touches.
     */
    private class MarkerView extends View {
        private final Map<RectF, Marker> mShown = new HashMap<>();
        private final Paint mRadarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] mDistanceBearing = new float[2];

        MarkerView(Context context) {
            super(context);
            mRadarPaint.setStyle(Paint.Style.STROKE);
            mRadarPaint.setColor(0xFF00AA00);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Location here = ARData.getCurrentLocation();
            float radiusMeters = ARData.getRadius() * 1000;
            mShown.clear();
            if (showRadar) {
                canvas.drawCircle(RADAR_RADIUS, RADAR_RADIUS, RADAR_RADIUS, mRadarPaint);
            }
            for (Marker marker : ARData.getMarkers()) {
                Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                        marker.getLatitude(), marker.getLongitude(), mDistanceBearing);
                if (mDistanceBearing[0] > radiusMeters) {
                    continue;
                }
                // Bearing relative to the heading, -180 to 180
                float delta = ((mDistanceBearing[1] - mAzimuth) % 360 + 540) % 360 - 180;
                if (showRadar) {
                    double out = RADAR_RADIUS * mDistanceBearing[0] / radiusMeters;
                    mDotPaint.setColor(marker.getColor());
                    canvas.drawCircle((float) (RADAR_RADIUS + out * Math.sin(Math.toRadians(delta))),
                            (float) (RADAR_RADIUS - out * Math.cos(Math.toRadians(delta))), 3, mDotPaint);
                }
                if (Math.abs(delta) <= HALF_VIEW_DEGREES) {
                    float x = getWidth() / 2f * (1 + delta / HALF_VIEW_DEGREES);
                    mShown.put(marker.draw(canvas, x, getHeight() / 2f), marker);
                }
            }
        }
    }
}
