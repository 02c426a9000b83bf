/*
 * Lets the user capture their current position and returns it to the caller as a map-query URL
 * under ARG_LOCATION. While visible, it listens for GPS updates, and each better fix replaces the
 * cached location and refreshes the latitude, longitude, altitude and accuracy labels. The save
 * button stops listening and returns the last coordinates shown. Before any fix, the labels show
 * the best last known location from the enabled providers, or zeros with a 100 m accuracy if none
 * exists.
 */
package csir.cmore.saw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import csir.cmore.lib.support.LocationHelper;
import csir.cmore.sync.R;

import java.util.List;

public class LocationActivity extends Activity implements LocationListener {
    public static final String ARG_LOCATION = "location";
    /**
     * The last coordinates shown, kept so the save button returns exactly what the labels display.
     */
    private float mLatitude = 0;
    private float mLongitude =0;
    /**
     * Best location so far. getLocation fills it once from last known locations, and
     * onLocationChanged replaces it.
     */
    private Location mLocation = null;
    private LocationManager mLocationManager = null;
    private static final String LOCATION_SET = "Location set by GPS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // onResume calls startLocListen again after onCreate; LocationManager replaces an earlier
        // request made for the same listener.
        startLocListen();
        ImageButton saveLoc = (ImageButton) findViewById(R.id.save_location);
        saveLoc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopLocListen();

                Intent result = new Intent();
                // Builds a map query from the stored coordinates with a fixed label in
                // parentheses, using Java's float-to-string form, for example -25.7461,28.1881.
                String url = "http://maps.google.com/maps?q="
                        + mLatitude + "," + mLongitude + "(comment location)";
                result.putExtra(ARG_LOCATION, url);
                setResult(RESULT_OK, result);
                finish();
            }

        });
        // Zeros are only a fallback, because setLatLong prefers any last known location.
        float[] gps = {0,0};
        setLatLong(gps);
    }
    @Override
    public void onPause() {
        // Stops updates while the activity is hidden, so GPS is not kept running in the
        // background.
        stopLocListen();
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        startLocListen();
    }
    private void startLocListen() {
        // Asks for GPS fixes at most every 2000 ms and only after a move of at least 5 m, with
        // this activity as the listener.
        mLocationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // can use either LocationManager.NETWORK_PROVIDER or LocationManager.GPS_PROVIDER
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2*1000, 5, this);
    }
    private void stopLocListen() {
        if (mLocationManager!=null) {
            mLocationManager.removeUpdates(this);
        }
    }
    private Location getLocation() {
        if (mLocation == null) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);

/* Loop over the providers backwards, keeping the best last known location */
            Location l = null;
            // Each enabled provider's last fix is compared with the best so far by
            // LocationHelper.isBetterLocation, and the winner is kept. The result is cached, so
            // providers are not queried again while mLocation is set.
            for (int i = providers.size() - 1; i >= 0; i--) {
                if (LocationHelper.isBetterLocation(lm.getLastKnownLocation(providers.get(i)), l)) {
                    l = lm.getLastKnownLocation(providers.get(i));
                }
            }
            mLocation = l;
        }
        return mLocation;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch(item.getItemId()) {
            case android.R.id.home:
                // Home counts as a cancel and returns no location.
                setResult(RESULT_CANCELED, null);
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
    @Override
    public void onLocationChanged(Location l) {
        // mLocation is set before setLatLong runs, so setLatLong reads the new fix back through
        // getLocation. The array passed here matters only if that call returned null.
        if(l!=null && LocationHelper.isBetterLocation(l, mLocation)) {
            mLocation = l;
            float[] gps = {(float) l.getLatitude(),(float) l.getLongitude()};
            setLatLong(gps);
            TextView status = (TextView) findViewById(R.id.status);
            status.setText(LOCATION_SET);
        }
    }
    private void setLatLong(float[] latLong) {
        Float latitude = latLong[0];
        Float longitude = latLong[1];
        // Defaults shown when no location exists: the passed coordinates, 100 m accuracy and 0 m
        // altitude.
        Integer accuracy = 100;
        Long altitude = 0L;
        Location l = getLocation();
        if (l != null) {
            latitude = (float) l.getLatitude();
            longitude = (float) l.getLongitude();
            // Math.round gives an int for the float accuracy and a long for the double altitude,
            // matching the Integer and Long locals; for example, 12.6 m becomes 13.
            accuracy = Math.round(l.getAccuracy());
            altitude = Math.round(l.getAltitude());
        }
        // Stored for the save button. The labels below format with six decimals in the default
        // locale, so -25.7461 shows as "Lat: -25.746100".
        mLatitude = latitude;
        mLongitude = longitude;


        ((TextView) findViewById(R.id.latId)).setText("Lat: " + String.format("%.6f", latitude));
        ((TextView) findViewById(R.id.longId)).setText("Long: " + String.format("%.6f", longitude));
        ((TextView) findViewById(R.id.altitudeId)).setText("Altitude: " + altitude.toString() + "m");
        ((TextView) findViewById(R.id.accuracyId)).setText("Accuracy: " + accuracy.toString() + "m");
    }
    @Override
    public void onProviderDisabled(String provider) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle location) {
    }
}
