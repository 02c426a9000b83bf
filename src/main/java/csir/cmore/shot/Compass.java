/*
 * Turns sensor readings into a compass heading and location fixes into on-screen coordinates.
 * start() checks the location permission, seeds the position from a last known fix, subscribes to
 * GPS and network updates, then registers a rotation-vector sensor or, failing that, a
 * magnetometer plus a gravity or accelerometer sensor, and schedules m_checkSensor 1.5 s later.
 * onSensorChanged derives the azimuth and corrects it with the declination of the GeomagneticField
 * built in onLocationChanged; adjustImageRotation then smooths it and rotates the image. If no
 * orientation result arrived before the check, ReloadSensors clears mayUseRotation or
 * mayUseGravity and restarts, so the next start() takes a different sensor path.
 */
package csir.cmore.shot;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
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
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

public class Compass implements SensorEventListener, LocationListener
{
    /**
     * Record which sensors registerListener accepted in the current start(); stop() clears them
     * and ReloadSensors reads them to pick the option to drop.
     */
    private boolean hasAccelerometer = false, hasGravity = false, hasMagnetometer = false, hasRotation = false;
    /**
     * Only ReloadSensors changes these, always to false, and stop() leaves them alone, so each
     * restart keeps skipping a sensor that gave no results.
     */
    private boolean mayUseRotation = true, mayUseGravity = true;
    /**
     * Cleared by start(), set by each successful orientation computation, then read and cleared by
     * m_checkSensor.
     */
    private boolean hasSensorResults;
    
    /**
     * Kept between events because each event updates only one sensor's array, while
     * getRotationMatrix needs the latest gravity and geomagnetic vectors together.
     */
    private float mRotation[] = new float[3], mGravity[] = new float[3], mGeomagnetic[] = new float[3];
    private float mAzimuth = 0f;
    /**
     * mPreviousDegreesTo is the unwrapped smoothed angle and can go below 0 or past 360;
     * mPreviousAzimuth is that value modulo 360, which keeps a negative sign.
     */
    private float mPreviousAzimuth = 0f, mPreviousDegreesTo = 0f;
    private Animation mAnimation;

    private ImageView mImageView = null;
    private TextView mLatView = null;
    private TextView mLngView = null;
    private TextView mAltView = null;
    private TextView mAccView = null;
    private TextView mBearingView = null;
    private View mManualBearing = null, mAutoBearing = null;
    
    public static final String KEY_LATITUDE = "Latitude";
    public static final String KEY_LONGITUDE = "Longitude";
    
    private boolean mBearingUpdated = false;
    private boolean mHaveLocation = false;
    private boolean mNetworkAvailable, mGpsAvailable;
    private double mLat = 0, mLong = 0, mAlt = 0;
    private long mLastGpsFixTime = 0;
    
    private Location mNetworkLocation;
    private GeomagneticField mGeoMagneticField = null; 
    
    private static final String TAG = "Compass";
    private static final int LOCATION_UPDATE_DISTANCE_METERS = 3;
    private static final int LOCATION_UPDATE_INTERVAL_MILLIS = 5000;
    /**
     * 10000 ms: network fixes are not shown until this long after the last GPS fix.
     */
    private static final long RETAIN_GPS_MILLIS = LOCATION_UPDATE_INTERVAL_MILLIS * 2;
    
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs Compass.
     */
    private Handler m_handlerSensorCheck = new Handler();
    
    private Context mContext;
    
    private SensorManager mSensorManager;
    private LocationManager mLocationManager;
    
    private Sensor mMagnetometer;
    private Sensor mAccelGravSensor;
    private Sensor mRotationSensor;
    
    public Compass( Context context, ImageView imageView, TextView latView, TextView lngView, TextView altView, TextView accView, TextView bearingView, RelativeLayout manualBearing, RelativeLayout autoBearing )
    {
        mContext = context;
        mImageView = imageView;
        mLatView = latView;
        mLngView = lngView;
        mAltView = altView;
        mAccView = accView;
        mBearingView = bearingView;
        mManualBearing = manualBearing;
        mAutoBearing = autoBearing;
    }
    
    /**
     * For screens without bearing panels; showManualBearing and m_checkSensor skip the null views.
     */
    public Compass( Context context, ImageView imageView, TextView latView, TextView lngView, TextView altView, TextView accView, TextView bearingView )
    {
        this(context, imageView, latView, lngView, altView, accView, bearingView, null, null);
    }
    
    /**
     * Latitude of the last accepted fix; 0 until one is used.
     */
    public double getLat(){
        return mLat;
    }
    
    public double getLong(){
        return mLong;
    }
    
    
    /**
     * Does nothing, sensors included, when the API level is 23 or higher and fine location is not
     * granted.
     */
    public void start(){  
    	if (Build.VERSION.SDK_INT < 23
			|| mContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Start listening to location updates.
			mLocationManager = 
			(LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = mLocationManager.getProviders(true);
			Location l = null;
			// Walks providers from last to first and takes the first non-null last known fix;
			// passing it through onLocationChanged applies the same GPS-before-network rule.
			for (int i = providers.size() - 1; i >= 0; i--) {
				l = mLocationManager.getLastKnownLocation(providers.get(i));
				if (l != null) break;
			}
			if (l != null) {
				onLocationChanged(l);
			}
			// Both providers report to this listener at most every 5 s or 3 m of movement.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
			LOCATION_UPDATE_INTERVAL_MILLIS,
			LOCATION_UPDATE_DISTANCE_METERS, this);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
			LOCATION_UPDATE_INTERVAL_MILLIS,
			LOCATION_UPDATE_DISTANCE_METERS, this);
			
			// Start listening to sensor events.
			mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
			
			// Cleared before registering so the later check sees only results produced after this
			// start.
			hasSensorResults = false;
			// Manual entry stays visible until m_checkSensor confirms sensor results.
			this.showManualBearing();
			
			//Used to reload sensors until results are positive... or otherwise
			if (mayUseRotation)
			{
				//Try to set fused rotation sensor first...
				mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
				// registerListener returns false when the sensor cannot be enabled, which leaves
				// hasRotation false and moves on to the next option.
				if (mRotationSensor != null){
					hasRotation = mSensorManager.registerListener(this, mRotationSensor,
					SensorManager.SENSOR_DELAY_GAME);
					if (hasRotation)
						Log.d(TAG, "Fused Rotation sensor registered.");
				}
				
				// Next try GeoMagnetic Rotation Vector Sensor if available
				if (!hasRotation && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
					if (mRotationSensor != null) {
						hasRotation = mSensorManager.registerListener(this, mRotationSensor,
								SensorManager.SENSOR_DELAY_GAME);
						if (hasRotation)
							Log.d(TAG, "Fused GeoRotation sensor registered.");
					}
				}
			}
			
			// If not Rotation sensor, try others
			if (!hasRotation)
			{
				// Fallback needs the magnetometer together with gravity, or with the raw
				// accelerometer if gravity is disallowed or missing.
				mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				hasMagnetometer = mSensorManager.registerListener(this, mMagnetometer,
				SensorManager.SENSOR_DELAY_GAME);
				if (hasMagnetometer)
					Log.d(TAG, "Magnetometer registered.");
				
				if (mayUseGravity)
				{
					mAccelGravSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
					if (mAccelGravSensor != null) {
						hasGravity = mSensorManager.registerListener(this, mAccelGravSensor,
						SensorManager.SENSOR_DELAY_GAME);
					}
				}
				
				if (hasGravity)
					Log.d(TAG, "Gravity sensor registered.");
				else {
					mAccelGravSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					if (mAccelGravSensor != null) {
						hasAccelerometer = mSensorManager.registerListener(this, mAccelGravSensor,
						SensorManager.SENSOR_DELAY_GAME);
						if (hasAccelerometer)
							Log.d(TAG, "Accelerometer registered.");
					}
				}
			}
			
			// A working combination is rotation alone, or a magnetometer with gravity or
			// accelerometer; the toasts name the fallback caused by flags an earlier reload
			// cleared.
			if (((hasGravity || hasAccelerometer) && hasMagnetometer) || hasRotation)
			{
				if (mayUseGravity && mayUseRotation)
				{
					//Run for the first time (everything ok)
				}
				else if (!mayUseRotation && mayUseGravity)
				{
					Toast.makeText(mContext, "Rotation fusion sensor not working. Trying other sensors...", Toast.LENGTH_LONG).show();
				}
				else if (!mayUseGravity)
				{
					Toast.makeText(mContext, "Gravity fusion sensor not working. Trying Accelerometer...", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(mContext, "No working sensors available to determine orientation.", Toast.LENGTH_LONG).show();
				this.stop();
			}
			// One check per start; nothing in it reposts itself.
			m_handlerSensorCheck.postDelayed(m_checkSensor, 1500);
		}
    }
        
    /**
     * Cancels the pending check, unregisters every sensor, clears the has flags and, when the
     * permission allows, removes location updates; mayUse flags survive.
     */
    public void stop() {
    	m_handlerSensorCheck.removeCallbacks(m_checkSensor);
    	if (mSensorManager != null)
            mSensorManager.unregisterListener(this);
    	
    	hasRotation = false;
    	hasGravity = false;
    	hasMagnetometer = false;
    	hasAccelerometer = false;
    	
        if ((Build.VERSION.SDK_INT < 23
    			|| mContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
        	if (mLocationManager != null)
        		mLocationManager.removeUpdates(this);
        }
    }
    
    private void showManualBearing()
    {
    	// show manual bearing entry View
		if (mAutoBearing != null)
			mAutoBearing.setVisibility(View.GONE);
		if (mManualBearing != null)
			mManualBearing.setVisibility(View.VISIBLE);
    }
    
	// Get readings from the rotation vector, or from accelerometer/gravity and magnetometer.
	public void onSensorChanged(SensorEvent event) {
		// Serialises updates to the shared reading arrays and azimuth.
		synchronized (this) {
			float data[] = new float[3];
			try {
				// Rotation vector events can carry four or five values; copying them all into
				// three slots throws, and the catch copies just the first three.
				System.arraycopy(event.values, 0, data, 0, event.values.length);
			} catch (Exception e) {
				System.arraycopy(event.values, 0, data, 0, 3); // Some sensors deliver more than three values; keep the first three.
			}
			
			float I[] = new float[9];
			float R[] = new float[9];
			float orientation[] = new float[3];
			boolean success = false;
			
			switch (event.sensor.getType()) {
				// A rotation vector yields the rotation matrix directly from its first three
				// components.
				case Sensor.TYPE_ROTATION_VECTOR:
				case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
					mRotation[0] = data[0];
					mRotation[1] = data[1];
					mRotation[2] = data[2];
					SensorManager.getRotationMatrixFromVector(R, mRotation);
					success = true;
					break;
				case Sensor.TYPE_GRAVITY:
				case Sensor.TYPE_ACCELEROMETER:
					mGravity[0] = data[0];
					mGravity[1] = data[1];
					mGravity[2] = data[2];
				// If gravity sensor provides data, then continue to next case...
				case Sensor.TYPE_MAGNETIC_FIELD:
					if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
						mGeomagnetic[0] = data[0];
						mGeomagnetic[1] = data[1];
						mGeomagnetic[2] = data[2];
					}
					// Uses the newest event plus the stored reading of the other sensor; returns
					// false while that reading is still all zeros before its first event.
					success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
					break;
				// Other sensor types change nothing.
				default:
					return;
            }
            
            
            if (success) {
                hasSensorResults = true;
                SensorManager.getOrientation(R, orientation);
                // orientation[0] is in radians from -π to π, so this gives -180 to 180 degrees.
                mAzimuth = (float) Math.toDegrees(orientation[0]); // orientation contains: azimuth, pitch and roll. Only azimuth used here.
                
                // Declination from the last accepted fix turns the magnetic heading into a true
                // one; without a fix the heading stays magnetic.
                if (mGeoMagneticField != null)
                    mAzimuth += mGeoMagneticField.getDeclination();
                // Maps to 0..360, e.g. -30 becomes 330 and 200 stays 200.
                mAzimuth = (mAzimuth + 360) % 360;
                
                adjustImageRotation();
            }
        }
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /**
     * Low-pass filters the heading (3% new, 97% previous) in unwrapped degrees so the image turns
     * the short way across north, then shows it.
     */
    private void adjustImageRotation() {
        // Apply rotation
        float degreesTo = mAzimuth;
        float degreesFrom = mPreviousAzimuth;
        
        
        // Crossing north: previous 350 and new 5 makes the target 365, so 0.03·365 + 0.97·350 ≈
        // 350.45 moves forward instead of back toward 5.
        if ((mPreviousAzimuth > 270 && mAzimuth < 90))
            degreesTo = mAzimuth + 360;
        
        if ((mPreviousAzimuth < 90 && mAzimuth > 270))
            degreesFrom = mPreviousAzimuth + 360;
        
        // A jump of 180 or more shifts the old value by a full turn, e.g. old 300, new 100: old
        // becomes -60, result 0.03·100 + 0.97·(-60) = -55.2.
        if (Math.abs(degreesTo - mPreviousDegreesTo) < 180) {
            degreesTo = 0.029999971f * degreesTo + 0.97f * mPreviousDegreesTo;
        } else
        {
            if (mPreviousDegreesTo > 270)
                mPreviousDegreesTo = mPreviousDegreesTo - 360;
            else if (mPreviousDegreesTo < 90)
                mPreviousDegreesTo = mPreviousDegreesTo + 360;
            degreesTo = 0.029999971f * degreesTo + 0.97f * mPreviousDegreesTo;
        }
        mPreviousDegreesTo = degreesTo;
        
        // With -55.2 this stores -55.2, as Java's % keeps the sign.
        mPreviousAzimuth = mPreviousDegreesTo % 360;
        
        
        // Negated so the image turns against the heading, about its centre.
        mAnimation = new RotateAnimation( -degreesFrom, -degreesTo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        
        mAnimation.setInterpolator( new LinearInterpolator() );
        
        // Zero duration with fill-after jumps to the final angle and holds it instead of snapping
        // back.
        mAnimation.setDuration( 0 );
        mAnimation.setRepeatCount( 0 );
        mAnimation.setFillAfter( true );
        mAnimation.setFillEnabled( true );
        
        mImageView.startAnimation(mAnimation);
        // The text shows the corrected, unsmoothed azimuth, rounded.
        mBearingView.setText(Long.toString( Math.round(mAzimuth) ) );
    }
    
  /**
   * Only clears the flag; the shown coordinates keep their last values.
   */
  private void handleUnknownLocation() {
      mHaveLocation = false;
  }
  
  // location based information
  public void onLocationChanged(Location location) {
      if (!mHaveLocation) {
          mHaveLocation = true;
      }
      
      // GPS fixes are always used and stamp the time; network fixes are cached and used only once
      // over 10 s have passed since the last GPS fix, e.g. GPS at 100000 ms, network at 105000
      // ignored, network at 112000 used.
      long now = SystemClock.uptimeMillis();
      boolean useLocation = false;
      String loc_provider = location.getProvider();
      if (LocationManager.GPS_PROVIDER.equals(loc_provider)) {
          mLastGpsFixTime = SystemClock.uptimeMillis();
          useLocation = true;
      } else if (LocationManager.NETWORK_PROVIDER.equals(loc_provider)) {
          
          useLocation = now - mLastGpsFixTime > RETAIN_GPS_MILLIS; // Don't use Network location unless it's been a while since GPS stopped giving updates.

          if (mNetworkLocation == null) {
              // The cached copy lets onStatusChanged replay it when GPS goes away.
              mNetworkLocation = new Location(location);
          } else {
              mNetworkLocation.set(location);
          }
          // Resetting to 0 lets later network fixes pass the test too until GPS reports again.
          if (useLocation) mLastGpsFixTime = (long) 0;
      }
      if (useLocation) {
          mAlt = location.getAltitude();
          
          // altitude
          long alt_long = Math.round( mAlt );
          // A rounded altitude of 0, as reported by fixes without altitude, leaves the previous
          // text.
          if( alt_long != 0 )
          {
              mAltView.setText( Long.toString(alt_long)+"m" );
          }
          
          //accuracy
          
          mAccView.setText(Integer.toString(Math.round(location.getAccuracy())) + "m");
          //latitude, longitude
          
          mLat = location.getLatitude();
          mLong = location.getLongitude();
          
          // Five decimals, e.g. 25.7479 shows as 25.74790.
          DecimalFormat frmt = new DecimalFormat("#0.00000");
          
          mLatView.setText(frmt.format(mLat));
          
          mLngView.setText(frmt.format(mLong));
          
          // Built from this fix and the current time; onSensorChanged reads its declination.
          mGeoMagneticField = new GeomagneticField( (float)mLat, (float)mLong , (float)mAlt, System.currentTimeMillis());

      }
}
  
  /**
   * When GPS goes away, replays the cached network fix if network is marked available; when both
   * are gone, marks the location unknown.
   */
  public void onStatusChanged(String provider, int status, Bundle extras) {
      switch (status) {
          case LocationProvider.OUT_OF_SERVICE:
          case LocationProvider.TEMPORARILY_UNAVAILABLE:
              if (LocationManager.GPS_PROVIDER.equals(provider)) {
                  mGpsAvailable = false;
                  
                  if (mNetworkLocation == null || !mNetworkAvailable) {
                      handleUnknownLocation();
                  } else {
                      // Force immediate update from Network since GPS has gone away.
                      mLastGpsFixTime = 0L;
                      onLocationChanged(mNetworkLocation);
                  }
              } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                  mNetworkAvailable = false;
                  if (!mGpsAvailable) handleUnknownLocation();
              }
              break;
          case LocationProvider.AVAILABLE:
              if (LocationManager.GPS_PROVIDER.equals(provider)) {
                  mGpsAvailable = true;
              } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                  mNetworkAvailable = true;
              }
              break;
      }
}

  public void onProviderEnabled(String provider){
	  
	
  }
  public void onProviderDisabled(String provider){
	  
  }
  
 /**
  * Runs once, 1.5 s after start(): no results triggers a sensor reload, otherwise the automatic
  * bearing panel replaces manual entry.
  */
 private Runnable m_checkSensor = new Runnable()
 {
     public void run()
     {
         if (! hasSensorResults)
         {
        	 Log.d(TAG, "Sensor not working. Trying another");
            //Attempt to reload sensors...
            new ReloadSensors().execute();
         }
         else
         {
        	 if (mAutoBearing != null)
        		mAutoBearing.setVisibility(View.VISIBLE);
        	 
        	if (mManualBearing != null)  
        		mManualBearing.setVisibility(View.GONE);
			hasSensorResults = false;
         }
     }
 };
 
 /**
  * Drops rotation if it was in use, otherwise gravity, then restarts on the UI thread; the cast
  * requires the context to be an Activity.
  */
 private class ReloadSensors extends AsyncTask<String, Void, String>
 {
     protected String doInBackground(String... params)
     {
         if (hasRotation)
             mayUseRotation = false;
         else if (hasGravity)
             mayUseGravity = false;
         
         Log.d(TAG, "mayUseRotation: " + mayUseRotation + ", mayUseGravity: " + mayUseGravity);
         
         ((Activity)mContext).runOnUiThread(new Runnable()
         {
             public void run()
             {
            	 Log.d(TAG, "Restarting Compass...");
            	 // With neither rotation nor gravity in use there is no further fallback, so it
            	 // only stops.
            	 if (!hasRotation && !hasGravity)
            	 {
            		 stop();
            	 }
            	 else
            	 {
						 stop();
						 start();
            	 }
             }
         });
         
         return null;
     }
     
     protected void onPreExecute()
     {
     }
     
     protected void onPostExecute(String result)
     {
     }
 }
}
