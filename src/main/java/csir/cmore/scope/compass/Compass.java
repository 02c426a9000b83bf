/*
 * Drives a compass display from device orientation sensors and location updates. start registers
 * for GPS and network fixes and for either a rotation-vector sensor or a magnetometer paired with
 * a gravity or accelerometer source. onSensorChanged turns each reading into a
 * declination-corrected heading, which adjustImageRotation smooths and applies as an instant
 * rotation of the dial image. onLocationChanged stores the position, rebuilds the geomagnetic
 * field and the radar point list, and drawCompass repaints the dial, rings, points and target into
 * two bitmaps. A check one second after start restarts the sensors with a fallback if no reading
 * arrived, and stop must be called to release every listener.
 */
package csir.cmore.scope.compass;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import csir.cmore.lib.models.GeoUser;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Interest;
import csir.cmore.scope.GeoUtils;
import csir.cmore.scope.RadarPoint;
import csir.cmore.scope.RadarPointData;
import csir.cmore.sync.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Compass implements SensorEventListener, LocationListener
{
    private static final String TAG = "Compass";

    private SensorManager mSensorManager;
    private Sensor mRotationSensor;
    private Sensor mAccelGravSensor;
    private Sensor mMagnetometer;
    private LocationManager mLocationManager;

    private boolean hasAccelerometer = false;     // do we have accelerometer?
    private boolean hasGravity = false;           // do we have gravity sensor?
    private boolean hasMagnetometer = false;      // do we have magnetometer?
    private boolean hasRotation = false;          // do we have a rotation vector sensor?
    /**
     * Cleared by ReloadSensors when the rotation-vector sensor was registered but silent, so the
     * next start skips it and uses the magnetometer with gravity or accelerometer.
     */
    private boolean mayUseRotation = true;
    /**
     * Cleared by ReloadSensors when the gravity sensor was in use but silent, so the next start
     * takes the raw accelerometer instead.
     */
    private boolean mayUseGravity = true;
    /**
     * Set by every sensor event and reset by start and by the delayed check, so the check can tell
     * whether any reading arrived since start.
     */
    private boolean hasSensorResults;

    /**
     * Only the first three rotation-vector components are kept; they are fed to
     * getRotationMatrixFromVector.
     */
    private float[] mRotation =  new float[3];
    private float[] mGravity = new float[3];     // gravity vector from sensor
    private float[] mGeomagnetic = new float[3]; // magnetic field vector from sensor
    private float mAzimuth = 0f;          // compass arrow rotation
    /**
     * Start angle of the next rotation, taken from the last smoothed angle modulo 360; Java keeps
     * the sign, so this can be slightly negative after smoothing across north.
     */
    private float mPreviousAzimuth = 0f;
    /**
     * Last smoothed angle, not reduced, so it can exceed 360 or fall below 0 while smoothing
     * across north; it is the base of the next blend.
     */
    private float mPreviousDegreesTo = 0f;
    private ImageView mImageView = null;
    /**
     * Non-rotating overlay that receives the ring labels and the fixed top line drawn by
     * drawCompass.
     */
    private ImageView mStaticView = null;
    private CompassFragment mCompassFragment;

    private static final int LOCATION_UPDATE_DISTANCE_METERS = 3;    // meters
    private static final int LOCATION_UPDATE_INTERVAL_MILLIS = 5000; // millis
    /**
     * How long an accepted GPS fix keeps network fixes from being applied.
     */
    private static final long RETAIN_GPS_MILLIS = 10000L;

    private boolean mNetworkAvailable;      // is network provider available?
    private boolean mGpsAvailable;         // is GPS provider available?

    private boolean mHaveLocation = false;

    private double mLat = 0, mLong = 0, mAlt = 0;
    /**
     * Uptime of the last accepted GPS fix; 0 lets the next network fix through immediately.
     */
    private long mLastGpsFixTime = 0;
    /**
     * Copy of the most recent network fix, replayed by onStatusChanged when GPS goes out of
     * service.
     */
    private Location mNetworkLocation;

    private Animation mAnimation;
    private RadarPoint mTarget = null;
    private ArrayList<RadarPoint> mRadarPoints = new ArrayList<RadarPoint>();
    /**
     * Built from the last accepted fix; until one arrives no declination is added, so headings
     * stay magnetic.
     */
    private GeomagneticField mGeoMagneticField = null;

    public static final String KEY_RADAR_POINTS = "RadarPoints";
    public static final String KEY_LATITUDE = "Latitude";
    public static final String KEY_LONGITUDE = "Longitude";
    public static final String KEY_ALTITUDE = "altitude";

    /**
     * Draws the compass once right away, which calls the fragment's activity, so the fragment must
     * already be attached.
     */
    public Compass(CompassFragment context, ImageView imageView, ImageView staticView)
    {
        mCompassFragment = context;
        mImageView = imageView;
        mStaticView = staticView;
        drawCompass();
    }

    public double getLat()
    {
        return mLat;
    }

    public double getLong()
    {
        return mLong;
    }

    public ArrayList<RadarPoint> getRadarPoints()
    {
        return mRadarPoints;
    }

    /**
     * Converts a user's position into a radar point whose bearing and distance are measured from
     * the given position, with distance rounded to whole metres (1.2345 km gives 1235), and
     * appends it to the list; a null id becomes 0. The list is replaced on the next accepted
     * location fix.
     */
    public RadarPoint addClientPoint(GeoUser client, double myLatitude, double myLongitude)
    {
        double latitude = client.getLatitude();
        double longitude = client.getLongitude();
        double bearing = GeoUtils.bearing(myLatitude, myLongitude, latitude, longitude);
        long distance = Math.round(GeoUtils.distanceKm(myLatitude, myLongitude, latitude, longitude) * 1000);

        RadarPoint result = new RadarPoint(
                                            (client.getId() == null ? 0 : client.getId()),
                                            client.getServerId(), client.getTimestamp(), latitude, longitude,
                                            client.getAltitude(), client.getUsername(), bearing,
                                            distance, RadarPointData.Type.GeoUser);
        mRadarPoints.add(result);
        return result;
    }

    /**
     * Same conversion for a point of interest, labelled by its description and typed Interest.
     */
    public RadarPoint addInterest(Interest interest, double myLatitude, double myLongitude)
    {
        double latitude = interest.getLatitude();
        double longitude = interest.getLongitude();
        double bearing = GeoUtils.bearing(myLatitude, myLongitude, latitude, longitude);
        long distance = Math.round(GeoUtils.distanceKm(myLatitude, myLongitude, latitude, longitude) * 1000);

        RadarPoint result = new RadarPoint(
                                            (interest.getId() == null ? 0 : interest.getId()),
                                            interest.getServerId(), interest.getTimestamp(), latitude, longitude,
                                            interest.getAltitude(), interest.getDescription(), bearing,
                                            distance, RadarPointData.Type.Interest);
        mRadarPoints.add(result);
        return result;
    }

    /**
     * Same conversion for an incident, labelled by its description and typed Incident.
     */
    public RadarPoint addMessagePoint(Incident message, double myLatitude, double myLongitude)
    {
        double latitude = message.getLatitude();
        double longitude = message.getLongitude();
        double bearing = GeoUtils.bearing(myLatitude, myLongitude, latitude, longitude);
        long distance = Math.round(GeoUtils.distanceKm(myLatitude, myLongitude, latitude, longitude) * 1000);

        RadarPoint result = new RadarPoint(
                                            (message.getId() == null ? 0 : message.getId()),
                                            message.getServerId(), message.getTimestamp(), latitude, longitude,
                                            message.getAltitude(), message.getDescription(), bearing,
                                            distance, RadarPointData.Type.Incident);
        mRadarPoints.add(result);
        return result;
    }

    /**
     * Copies an existing point with bearing and distance recomputed from the given position, both
     * ids set to -1 and the timestamp set to now; the type is kept from the source point.
     */
    public RadarPoint addRadarPoint(RadarPoint rp, double myLatitude, double myLongitude)
    {
        double latitude = rp.getLatitude();
        double longitude = rp.getLongitude();
        double bearing = GeoUtils.bearing(myLatitude, myLongitude, latitude, longitude);
        long distance = Math.round(GeoUtils.distanceKm(myLatitude, myLongitude, latitude, longitude) * 1000);

        // Formats in the default time zone with no zone suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        RadarPoint result = new RadarPoint(
                                        -1,
                                        -1, sdf.format(new Date()), rp.getLatitude(), rp.getLongitude(),
                                        rp.getAltitude(), rp.getDescription(), bearing,
                                        distance, rp.getType());
        mRadarPoints.add(result);
        return result;
    }

    /**
     * Pushes the target's stored distance and bearing to the fragment and redraws; passing null
     * removes the highlight but leaves the last shown distance and bearing in place.
     */
    public void setTarget(RadarPoint target)
    {
        mTarget = target;
        if(mTarget != null)
        {
            mCompassFragment.setDistance(target.getDistance());
            mCompassFragment.setBearing(target.getBearing());
        }
        drawCompass();
    }

    public void start()
    {
        // location and sensors are only started with the fine location permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || mCompassFragment.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // see if we have location providers
            mLocationManager = (LocationManager) mCompassFragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Walks the enabled providers from last to first and seeds the position with the first
            // cached fix found, so a location shows before any live update arrives.
            List<String> providers = mLocationManager.getProviders(true);
            Location l = null;
            for (int i = providers.size() - 1; i >= 0; i--) {
                l = mLocationManager.getLastKnownLocation(providers.get(i));
                if (l != null)
                    break;
            }
            if (l != null)
                onLocationChanged(l);

            // start listening for GPS and network location changes

            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_INTERVAL_MILLIS,
                    LOCATION_UPDATE_DISTANCE_METERS, this);

            // Both providers report to onLocationChanged, which decides between them by how recent
            // the last GPS fix is.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    LOCATION_UPDATE_INTERVAL_MILLIS,
                    LOCATION_UPDATE_DISTANCE_METERS, this);

            // see if we have the necessary sensors
            mSensorManager = (SensorManager) mCompassFragment.getActivity().getSystemService(Context.SENSOR_SERVICE);
            // Cleared so the check posted at the end only counts readings that arrive after this
            // start.
            hasSensorResults = false;

            // Tries the fused rotation vector first, then from API 19 the geomagnetic rotation
            // vector; either one alone is enough for orientation.
            if (mayUseRotation)
            {
                mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (mRotationSensor != null)
                {
                    hasRotation = mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_GAME);
                    if(hasRotation)
                        Log.d(TAG, "Fused Rotation sensor registered.");
                }
                if (!hasRotation)
                {
                    Log.d(TAG, " No rotation");
                    if ((Build.VERSION.SDK_INT >= 19))
                    {
                        mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                        if (mRotationSensor != null) {
                            hasRotation = mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_GAME);
                            if(hasRotation)
                                Log.d(TAG, "Fused GeoRotation sensor registered.");
                        }
                    }
                }
            }

            // if no rotation sensor, use gravity & compass
            if (!hasRotation)
            {
                mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                hasMagnetometer = mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);

                if(hasMagnetometer)
                    Log.d(TAG, "Magnetometer registered.");

                // The gravity sensor is tried unless an earlier check found it silent; if it is
                // absent or disabled, the accelerometer fills the same gravity slot.
                if (mayUseGravity)
                {
                    mAccelGravSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                    if (mAccelGravSensor != null)
                        hasGravity = mSensorManager.registerListener(this, mAccelGravSensor, SensorManager.SENSOR_DELAY_GAME);
                }
                if (hasGravity) {
                    Log.d(TAG,"Gravity sensor registered.");
                } else {
                    // use accelerometer
                    mAccelGravSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (mAccelGravSensor != null) {
                        hasAccelerometer = mSensorManager.registerListener(this, mAccelGravSensor, SensorManager.SENSOR_DELAY_GAME);
                        if(hasAccelerometer)
                            Log.d(TAG, "Accelerometer registered.");
                    }
                }
            }

            // warn if no sensors
            if ((!hasGravity && !hasAccelerometer || !hasMagnetometer) && !hasRotation) {
                // Orientation needs a rotation sensor, or a magnetometer plus one gravity source;
                // without that everything is stopped, location updates included.
                Toast.makeText(mCompassFragment.getActivity(), "No working sensors available to determine orientation.", Toast.LENGTH_LONG).show();
                stop();
            }
            else if (mayUseGravity && !mayUseRotation)
            {
                // Reached after a restart that disabled the rotation sensor, to tell the user the
                // fallback is in use.
                Toast.makeText(mCompassFragment.getActivity(), "Rotation fusion sensor not working. Trying other sensors...", Toast.LENGTH_LONG).show();
            }
            else if (!mayUseGravity)
            {
                Toast.makeText(mCompassFragment.getActivity(), "Gravity fusion sensor not working. Trying Accelerometer...", Toast.LENGTH_LONG).show();
            }
            // One-shot check: if no reading arrives within a second, ReloadSensors restarts with
            // the next fallback.
            m_handlerSensorCheck.postDelayed(m_checkSensor, 1000);
        }
    }

    public void stop()
    {
        // Cancels the pending check, releases all sensor listeners and location updates, and
        // clears the has-flags so a later start detects sensors anew; the may-use flags survive,
        // so fallbacks persist across restarts.
        m_handlerSensorCheck.removeCallbacks(m_checkSensor);
        // if you unregister the last listener, all updates stop
        if(mSensorManager != null)
            mSensorManager.unregisterListener(this);
        hasRotation = hasGravity = hasMagnetometer = hasAccelerometer = false;

        // Location updates are removed under the same permission condition under which start
        // requested them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || mCompassFragment.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            if(mLocationManager != null)
                mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        hasSensorResults = true;
        Sensor sensor = event.sensor;
        // The reading is stored and the heading derived under the object lock; drawCompass is
        // synchronized on the same object, so a redraw and a heading update never interleave.
        synchronized (this) {
            float[] values = new float[3];
            // rotation vectors may carry more than three values; keep the first three
            try {
                System.arraycopy(event.values, 0, values, 0, event.values.length);
            } catch (Exception e) {
                System.arraycopy(event.values, 0, values, 0, 3);
            }

            // Rotation events replace the rotation vector; gravity and accelerometer share the
            // gravity slot because only one of them is ever registered; any other type ends the
            // call.
            switch (sensor.getType())
            {
                case Sensor.TYPE_ROTATION_VECTOR:
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    mRotation[0] = values[0];
                    mRotation[1] = values[1];
                    mRotation[2] = values[2];
                    break;
                case Sensor.TYPE_GRAVITY:
                    mGravity[0] = values[0];
                    mGravity[1] = values[1];
                    mGravity[2] = values[2];
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    mGravity[0] = values[0];
                    mGravity[1] = values[1];
                    mGravity[2] = values[2];
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mGeomagnetic[0] = values[0];
                    mGeomagnetic[1] = values[1];
                    mGeomagnetic[2] = values[2];

                    break;
                default:
                    return;
            }

            // Rotation matrices
            float[] R = new float[9];
            float[] I = new float[9];
            boolean success;
            // The matrix comes from whichever source sent this event: directly from the rotation
            // vector, or from gravity and magnetic field together, which can fail, for example
            // before both vectors have been received.
            if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR || sensor.getType() == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
            {
                success = true;
                SensorManager.getRotationMatrixFromVector(R, mRotation);
            }
            else
                success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success)
            {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                // azimuth in degrees, corrected for magnetic declination
                mAzimuth = (float) Math.toDegrees(orientation[0]);
                if (mGeoMagneticField != null) {
                    mAzimuth += mGeoMagneticField.getDeclination();
                }
                // Adding 360 before the modulo folds negatives into 0 to 360: an orientation of
                // -30 degrees with a declination of -5 gives -35, then 325.
                mAzimuth = (mAzimuth + 360) % 360;
                // A roll beyond 60 degrees while pitch stays under 50 is taken as the cue to
                // switch the fragment to its AR view.
                if(Math.abs(Math.toDegrees(orientation[2])) > 60  && Math.abs(Math.toDegrees(orientation[1])) < 50)
                    mCompassFragment.startArView();
                adjustImageRotation();
            }
        }
    }

    // unused
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    // compute the rotation
    private void adjustImageRotation()
    {
        // Each call moves only 4% of the way from the previous smoothed angle to the new reading,
        // damping jitter; angles are shifted by a full turn around north so the blend does not
        // swing through south.
        float degreesTo  = mAzimuth;
        float degreesFrom   = mPreviousAzimuth;
        // follow the smaller path
        if (mPreviousAzimuth > 270 && mAzimuth < 90)
            degreesTo += 360;
        if (mPreviousAzimuth < 90 && mAzimuth > 270)
            degreesFrom += 360;
        // Example: previous 350, reading 10 gives degreesTo 370, the difference 20 is under 180,
        // and the blend 350*0.96+370*0.04 = 350.8 turns the dial slightly onward rather than
        // almost a full turn back.
        if(Math.abs(degreesTo - mPreviousDegreesTo) < 180)
            degreesTo = mPreviousDegreesTo * 0.96f + degreesTo * (1 - 0.96f);  // remove oscillations
        else
        {
            // When the previous smoothed angle and the reading lie on opposite sides of north, the
            // previous value is shifted by 360 instead; previous 5 and reading 355 give
            // 365*0.96+355*0.04 = 364.6, stored next as 4.6.
            float degreesToAdjusted;
            if(mPreviousDegreesTo > 270)
                degreesToAdjusted = mPreviousDegreesTo - 360;
            else if (mPreviousDegreesTo < 90)
                degreesToAdjusted = mPreviousDegreesTo + 360;
            else
                degreesToAdjusted =  mPreviousDegreesTo;
            degreesTo = degreesToAdjusted * 0.96f + degreesTo * (1 - 0.96f);  // remove oscillations
        }
        mPreviousDegreesTo = degreesTo;
        mPreviousAzimuth = mPreviousDegreesTo % 360;

        // A zero-length animation with fill-after applies the rotation at once and keeps it; the
        // angles are negated so the dial turns against the heading.
        mAnimation = new RotateAnimation(-degreesFrom, -degreesTo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setDuration(0);
        mAnimation.setRepeatCount(0);
        mAnimation.setFillAfter(true);
        mAnimation.setFillEnabled(true);

        mImageView.startAnimation(mAnimation);
        // The fragment receives the raw corrected heading, not the smoothed angle shown by the
        // dial.
        mCompassFragment.setHeading(mAzimuth);
    }

    private void handleUnknownLocation()
    {
        // Marks the position as unknown, which makes drawCompass skip radar points; the last
        // coordinates stay stored.
        mHaveLocation = false;
    }

    // called by the LocationManager when there is a location update
    @Override
    public void onLocationChanged(Location location)
    {
        // Any fix marks the location as known, even one that is then not applied.
        if (!mHaveLocation)
            mHaveLocation = true;

        long now = SystemClock.uptimeMillis();
        boolean useLocation = false;
        String provider = location.getProvider();
        // GPS fixes are always applied and restart the hold period; network fixes apply only after
        // RETAIN_GPS_MILLIS without one, so GPS at uptime 100000 blocks network fixes until after
        // 110000.
        if (LocationManager.GPS_PROVIDER.equals(provider))
        {
            mLastGpsFixTime = SystemClock.uptimeMillis();
            useLocation = true;
        }
        else if (LocationManager.NETWORK_PROVIDER.equals(provider))
        {
            // only use the network location if there was no recent GPS fix
            useLocation = (now - mLastGpsFixTime > RETAIN_GPS_MILLIS);
            // Every network fix is kept, applied or not, so onStatusChanged can replay it when GPS
            // drops out.
            if (mNetworkLocation == null)
                mNetworkLocation = new Location(location);
            else
                mNetworkLocation.set(location);
            if (useLocation)
                mLastGpsFixTime = 0;
        }

        double latMoved = 0;
        if(mLat != 0)
            latMoved = Math.round(GeoUtils.distanceKm(mLat, mLong, location.getLatitude(), location.getLongitude()) * 1000);

        if (useLocation)
        {
            long altitude = Math.round(location.getAltitude());

            // An altitude that rounds to 0 is treated as missing and not shown.
            if (altitude != 0)
                mCompassFragment.setAltitude(altitude);

            mCompassFragment.setAccuracy(Math.round(location.getAccuracy()));
            mLat = location.getLatitude();
            mLong = location.getLongitude();
            mAlt = location.getAltitude();

            mCompassFragment.setLatitude(mLat);
            mCompassFragment.setLongitude(mLong);

            // Declination for the new position is computed here and added by onSensorChanged to
            // every later heading.
            mGeoMagneticField = new GeomagneticField((float)mLat, (float)mLong, (float)mAlt, System.currentTimeMillis());

            // The point list is rebuilt for the new position, replacing any points appended
            // through the add methods.
            RadarPointData cd = new RadarPointData(mCompassFragment.getActivity());
            mRadarPoints = cd.getPoints(mLat, mLong, mAlt);
            // The target is looked up by id and type in the new list so its distance and bearing
            // refresh; setTarget redraws, and if several points match the last one wins. Without a
            // match the compass is redrawn here.
            if(mTarget != null)
            {
                boolean found = false;
                for(RadarPoint rp : mRadarPoints)
                {
                    if(rp.getId() == mTarget.getId() && rp.getType().equals(mTarget.getType()))
                    {
                        setTarget(rp);
                        found = true;
                    }
                }
                if(!found)
                    drawCompass();
            }
            else
                drawCompass();
        }
    }

    // called by the LocationManager when the GPS or network status changes
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // When GPS goes out of service the stored network fix is replayed if the network is
        // available, with the GPS time cleared so it passes the recency test; otherwise the
        // location becomes unknown.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    mGpsAvailable = true;
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    mGpsAvailable = false;
                    if (mNetworkLocation != null && mNetworkAvailable) {
                        // force the network location to be used
                        // since GPS is unavailable
                        mLastGpsFixTime = 0;
                        onLocationChanged(mNetworkLocation);
                    } else
                        handleUnknownLocation();
                    break;
            }
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            // Losing the network marks the location unknown only when GPS is not reported
            // available; mGpsAvailable stays false until GPS reports AVAILABLE.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    mNetworkAvailable = true;
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    mNetworkAvailable = false;
                    if (!mGpsAvailable)
                        handleUnknownLocation();
                    break;
            }
        }
    }

    // not used
    @Override
    public void onProviderEnabled(String provider) { }

    // not used
    @Override
    public void onProviderDisabled(String provider) { }

    // convert from pixels to dp
    public int pxToDp(int px) {
        Resources resources = mCompassFragment.getActivity().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Uses the horizontal physical dpi rather than the density bucket, so at 320 xdpi, 64 px
        // become 32 dp.
        return Math.round(px / (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    // convert from dp to pixels
    public int dpToPx(int dp) {
        Resources resources = mCompassFragment.getActivity().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // At 320 xdpi, 32 dp become 32*(320/160) = 64 px; at 160 xdpi the scale is 1.
        return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Created without a looper argument, so it posts to the thread that constructed the compass.
     */
    private Handler m_handlerSensorCheck = new Handler();

    // checks one second after start whether the sensors delivered any results
    private Runnable m_checkSensor = new Runnable() {
        @Override
        public void run() {
            // With no reading since start the fallback restart begins; otherwise the flag is
            // cleared. The runnable does not repost itself, so each start checks exactly once.
            if(!hasSensorResults) {
                Log.d(TAG, "Sensor not working. Trying another");
                new ReloadSensors().execute();
            }
            else
                hasSensorResults = false;
        }
    };
    /**
     * Disables whichever sensor was in use, the rotation vector first, else gravity, then restarts
     * on the UI thread; when neither was in use the compass is only stopped. The has-flags are
     * still set from the last start when run reads them, because stop has not yet cleared them.
     */
    private class ReloadSensors extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... input)
        {
            if(hasRotation)
                mayUseRotation = false;
            else if(hasGravity)
                mayUseGravity = false;
            Log.d(TAG, "mayUseRotation: " + mayUseRotation + ", mayUseGravity: " + mayUseGravity);
            // Restart the sensors on the UI thread
            mCompassFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                Log.d(TAG, "Restarting Compass...");
                    if(!hasRotation && !hasGravity)
                        stop();
                    else
                    {
                        stop();
                        start();
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected void onPostExecute(String response)
        {

        }
    }

    /**
     * Renders the rotating dial into a square bitmap as wide as the screen minus 32 dp, and the
     * fixed overlay into a second bitmap of the same size. With a 1080 px wide screen at 320 xdpi
     * the side is 1080-64 = 1016 and the radius 508.
     */
    private synchronized void drawCompass()
    {
        WindowManager wm = (WindowManager) mCompassFragment.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int dimension = size.x - dpToPx(32);	// Minus padding

        int displayHeight = dimension, displayWidth = dimension;

        // Limit the view to the computed size
        mImageView.setMaxWidth(displayWidth);
        mImageView.setMaxHeight(displayHeight);

        int centerX = displayWidth / 2;
        int centerY = displayHeight / 2;
        int radius = (centerX < centerY ? centerX : centerY);

        // The cast requires the rose resource to be a bitmap drawable.
        Drawable dh = mCompassFragment.getResources().getDrawable(R.drawable.compass_rose_darker);
        Bitmap bm = ((BitmapDrawable) dh).getBitmap();

        // Scale it to the view size
        Bitmap bitmap = Bitmap.createScaledBitmap(bm, displayWidth, displayHeight, true);

        Canvas canvas = new Canvas(bitmap);

        Paint bPaint = new Paint();

        // Draw the bitmap
        canvas.drawBitmap(bitmap, 0, 0, bPaint);

        String northString = "N";
        String eastString = "E";
        String southString = "S";
        String westString = "W";

        Resources res = mCompassFragment.getResources();

        // Distance ring paint
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(0xff666666);
        circlePaint.setStrokeWidth(1f);
        circlePaint.setStyle(Style.STROKE);
        circlePaint.setTextSize(dpToPx(7));

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(res.getColor(android.R.color.holo_green_dark));
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setTextSize(dpToPx(9));

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(dpToPx(12));
        textPaint.setFakeBoldText(true);

        // The measured width of two letters serves as the text height estimate for placing labels.
        final int textHeight = (int) textPaint.measureText("yY");

        // Move the text 6 px upwards
        final int textPadding = 6;
        // Baseline of cardinal letters below the translated top of the rotated canvas; a
        // textHeight of 40 gives 40/2-6 = 14.
        final int cardinalYOffset = textHeight / 2 - textPadding;

        Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(res.getColor(android.R.color.holo_blue_light));

        canvas.drawCircle(centerX, centerY, radius, borderPaint);

        // Rings at a quarter, half and three quarters of the radius, matching the 20m, 200m and
        // 2km labels on the overlay; the border carries the 20km label.
        canvas.drawCircle(centerX, centerY, radius / 4, circlePaint);
        canvas.drawCircle(centerX, centerY, radius / 4 * 2, circlePaint);
        canvas.drawCircle(centerX, centerY, radius / 4 * 3, circlePaint);

        // Outer save, restored after the tick loop so point drawing starts from an unrotated
        // canvas.
        canvas.save();

        // 24 steps of 15 degrees cover the circle; steps 0, 6, 12 and 18 get N, E, S, W, and steps
        // 3, 9, 15 and 21 get 45, 135, 225 and 315.
        for (int i = 0; i < 24; i++)
        {
            // Draw a line every 15 degrees
            canvas.drawLine(
                    /* startX */	centerX,
                    /* startY */	centerY - radius,
                    /* stopX */	centerX,
                    /* stopY */	centerY - radius + 10,
                    markerPaint);

            // Save the canvas - at this point, canvas Y axis = 0 degrees
            canvas.save();

            // Translate the canvas to below the mark in order to draw our text
            canvas.translate(0, textHeight);

            // Colour and size are reset each time because the north case enlarges and recolours
            // the shared text paint.
            if (i % 6 == 0)
            {
                textPaint.setColor(Color.GREEN);
                textPaint.setTextSize(dpToPx(12));

                String dirString = "";
                switch (i)
                {
                    case (0):
                    {
                        dirString = northString;
                        textPaint.setColor(0xFFFFDD00);
                        textPaint.setTextSize(dpToPx(22));
                        textPaint.setStrokeWidth(2);
                        break;
                    }
                    case (6):
                        dirString = eastString;
                        break;
                    case (12):
                        dirString = southString;
                        break;
                    case (18):
                        dirString = westString;
                        break;
                }

                canvas.drawText(
                        dirString,
                        centerX - (int) textPaint.measureText(dirString) / 2,
                        cardinalYOffset,
                        textPaint
                );
            }
            else if (i % 3 == 0)
            {
                // Draw the angle text at the remaining 45 degree marks
                final String angle = String.valueOf(i * 15);
                final float angleTextWidth = textPaint.measureText(angle);

                final int angleTextYOffset = cardinalYOffset;

                final int angleTextX = (int) (centerX - angleTextWidth / 2);
                final int angleTextY = angleTextYOffset;

                canvas.drawText(
                                angle,
                                angleTextX,
                                angleTextY,
                                borderPaint
                               );
            }

            // Restore the canvas, ready to rotate again
            canvas.restore();

            // 'Rotate' the canvas by 15 degrees
            canvas.rotate(15f, centerX, centerY);
        }

        // After drawing the ticks and text... restore the canvas. We will rotate the
        // canvas many times in the next section, but we always want to rotate from
        // true north (zero degrees), not from whatever rotation was left over from
        // the runnings of the previous canvas.
        canvas.restore();

        Paint incidentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        incidentPaint.setColor(0xFFFF4433);
        incidentPaint.setStrokeWidth(1f);
        incidentPaint.setStyle(Style.FILL_AND_STROKE);

        Paint incidentPaintHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
        incidentPaintHalo.setColor(0x55FF4433);
        incidentPaintHalo.setStrokeWidth(1f);
        incidentPaintHalo.setStyle(Style.FILL_AND_STROKE);

        Paint userPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        userPaint.setColor(0xFF00AAFF);
        userPaint.setStrokeWidth(1f);
        userPaint.setStyle(Style.FILL_AND_STROKE);

        Paint userPaintHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
        userPaintHalo.setColor(0x3300AAFF);
        userPaintHalo.setStrokeWidth(1f);
        userPaintHalo.setStyle(Style.FILL_AND_STROKE);

        Paint interestPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        interestPaint.setColor(0xFF22DD22);
        interestPaint.setStrokeWidth(1f);
        interestPaint.setStyle(Style.FILL_AND_STROKE);

        Paint interestPaintHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
        interestPaintHalo.setColor(0x4422DD22);
        interestPaintHalo.setStrokeWidth(1f);
        interestPaintHalo.setStyle(Style.FILL_AND_STROKE);

        Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        targetPaint.setColor(0xFFFFFF55);
        targetPaint.setStrokeWidth(1f);
        targetPaint.setStyle(Style.FILL_AND_STROKE);

        Paint targetPaintHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
        targetPaintHalo.setColor(0x33FFFF55);
        targetPaintHalo.setStrokeWidth(1f);
        targetPaintHalo.setStyle(Style.FILL_AND_STROKE);

        // Points are drawn only with a known location: a small solid circle, then a larger
        // translucent halo, both placed by the point's coordinates scaled to the radius.
        if(mHaveLocation && mRadarPoints != null)
        {
            for(RadarPoint rp : mRadarPoints)
            {
                // Pick the paint by point type
                Paint rpPaint = null;
                Paint rpHalo = null;
                if(rp.getType().equals(RadarPointData.Type.Incident))
                {
                    rpPaint = incidentPaint;
                    rpHalo = incidentPaintHalo;
                }
                if(rp.getType().equals(RadarPointData.Type.GeoUser))
                {
                    rpPaint = userPaint;
                    rpHalo = userPaintHalo;
                }
                if(rp.getType().equals(RadarPointData.Type.Interest))
                {
                    rpPaint = interestPaint;
                    rpHalo = interestPaintHalo;
                }
                canvas.drawCircle(rp.getScaledX(radius), rp.getScaledY(radius), 5, rpPaint);
                canvas.drawCircle(rp.getScaledX(radius), rp.getScaledY(radius), 8, rpHalo);
            }
            // The target is drawn after all points, over them, with a wider halo.
            if(mTarget != null)
            {
                canvas.drawCircle(mTarget.getScaledX(radius), mTarget.getScaledY(radius), 6, targetPaint);
                canvas.drawCircle(mTarget.getScaledX(radius), mTarget.getScaledY(radius), 25, targetPaintHalo);
            }
        }

        // Add the bitmap to the ImageView
        mImageView.setImageDrawable(new BitmapDrawable(mCompassFragment.getResources(), bitmap));

        // Draw ruler on staticView
        Bitmap sMap = Bitmap.createBitmap(displayWidth, displayHeight, Config.ARGB_8888);
        // The overlay starts as a fresh transparent bitmap, so its labels and line stay fixed
        // while the dial image rotates beneath them.
        Canvas sCanvas = new Canvas(sMap);
        Paint sPaint = new Paint();

        sCanvas.drawBitmap(sMap, 0, 0, sPaint);
        // Labels of the distance rings
        String[] distances = {"20m", "200m", "2km", "20km"};

        for(int i = 0; i < 4; i ++)
        {
            // Each label sits just above the ring it names: ring i+1 lies radius/4*(i+1) below the
            // centre, so with radius 508 the 2km label is at centerY+381-4, shifted 5 px right of
            // centre.
            sCanvas.drawText(distances[i], centerX - textPaint.measureText(distances[i]) / 2 + 5, radius / 4 * ( i + 1)+ centerY - 4, circlePaint);
        }
        // A 15 px vertical line at the top centre marks the fixed reference that the rotating dial
        // is read against.
        sCanvas.drawLine(
                /* startX */	centerX,
                /* startY */	0,
                /* stopX */	centerX,
                /* stopY */	15,
                textPaint);

        mStaticView.setImageDrawable(new BitmapDrawable(mCompassFragment.getResources(), sMap));
    }
}
