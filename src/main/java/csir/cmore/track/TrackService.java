package csir.cmore.track;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import csir.cmore.lib.support.LocationHelper;
import csir.cmore.lib.support.NotificationHelper;

/**
 * Tracks the device through the platform LocationManager while it runs, at the accuracy chosen in
 * the settings ("prefAccuracy": "0" High, "1" Optimised, "2" Low). It keeps the best recent fix
 * for the SOS receiver.
 */
public class TrackService extends Service implements LocationListener {

    public static boolean isServiceRunning = false;
    public static TrackService instance;

    /**
     * Indexed by the prefAccuracy value.
     */
    private static final int[] POWER = {Criteria.POWER_HIGH, Criteria.POWER_MEDIUM, Criteria.POWER_LOW};
    private static final long[] INTERVAL = {5000, 30000, 120000};

    private LocationManager mLocationManager;
    private Location mLastLocation;

    public Location getLastLocation() {
        return mLastLocation;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isServiceRunning = true;
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Without the location permission the service asks for it in a notification and stops. A
     * switched-off GPS is also reported, but tracking goes on with the best enabled provider.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            NotificationHelper.sendPermissionNotification(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            NotificationHelper.sendGPSNotification(this);

        int accuracy = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("prefAccuracy", "1"));
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy == 0 ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(POWER[accuracy]);
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider != null)
            mLocationManager.requestLocationUpdates(provider, INTERVAL[accuracy], 0, this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mLocationManager.removeUpdates(this);
        isServiceRunning = false;
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (LocationHelper.isBetterLocation(location, mLastLocation))
            mLastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
