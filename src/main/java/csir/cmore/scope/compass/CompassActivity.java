/*
 * Opens the compass screen after preparing permissions, the account and data sync. On API 23 and
 * later it asks for fine location if it is missing. The permission result either ends the activity
 * or starts the compass fragment. In onCreate it ensures the local account exists, enables or
 * triggers sync for incidents, interests and geo users, and ends the activity with a toast if any
 * step throws. It then loads the layout and passes the launching intent, and any later ones, to
 * the fragment.
 */
package csir.cmore.scope.compass;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.providers.GeoUserContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.InterestContract;
import csir.cmore.saw.IncidentData;
import csir.cmore.sync.R;

public class CompassActivity extends FragmentActivity {
    public static final String KEY_TARGET = "Target";
    private static final String TAG = "CompassActivity";
    private static final int PERMISSIONS_REQUEST = 1338;
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    private static final InterestContract INTEREST_CONTRACT = new InterestContract();
    private static final GeoUserContract GEO_USER_CONTRACT = new GeoUserContract();

    /**
     * Permissions the screen needs before the fragment can start.
     */
    final String[] INITIAL_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    private CompassFragment mFragment;

    /**
     * checkSelfPermission exists only from API 23, so callers run this only on such devices.
     */
    @TargetApi(23)
    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == checkSelfPermission(perm));
    }

    @TargetApi(23)
    private boolean hasAllPermissions() {
        // Returns false at the first missing permission; true only when all are granted, or when
        // the list is empty.
        boolean result = false;

        for (String perm : INITIAL_PERMISSIONS) {
            if (!hasPermission(perm)) {
                return result;
            }
        }
        result = true;

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                if (!hasAllPermissions()) {
                    finish();
                } else {
                    // The fragment is looked up by id and started only after the grant.
                    CompassFragment mapFragment = (CompassFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.navigation_drawer);
                    mapFragment.start();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The permission prompt is asynchronous; onCreate carries on and the outcome arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            Log.d(TAG, "Checking permissions...");
            if (!hasAllPermissions()) {
                requestPermissions(INITIAL_PERMISSIONS, PERMISSIONS_REQUEST);
            }
        }

        AccountHelper ab = new AccountHelper(this);
        IncidentContract incidentContract = new IncidentContract();
        try {
            if (!ab.isCmoreInstalled()) {
                finish();
            } else {
                if (ab.getAccount() == null) {
                    ab.createAccount();
                    finish();
                }
            }

            UserProcessor user = new UserProcessor(this);
            // When the latest server id is 0, automatic incident sync is switched on if needed and
            // an immediate incident sync is asked for.
            if (user.getLatestServerId() == 0) {
                if (!ContentResolver.getSyncAutomatically(ab.getAccount(), incidentContract.AUTHORITY)) {
                    Log.d(TAG, "Enabling Incident Sync");
                    ContentResolver.setSyncAutomatically(ab.getAccount(), incidentContract.AUTHORITY, true);
                }
                IncidentData.syncNow(this);
            }

            // If automatic sync is off it is turned on; otherwise an immediate sync with empty
            // extras is requested unless one is already pending. Example: auto-sync on and nothing
            // pending leads to requestSync.
            if (!ContentResolver.getSyncAutomatically(ab.getAccount(), INTEREST_CONTRACT.AUTHORITY)) {
                Log.d(TAG, "Enabling Interest Sync");
                ContentResolver.setSyncAutomatically(ab.getAccount(), INTEREST_CONTRACT.AUTHORITY, true);
            } else if (!ContentResolver.isSyncPending(ab.getAccount(), INTEREST_CONTRACT.AUTHORITY)) {
                ContentResolver.requestSync(ab.getAccount(), INTEREST_CONTRACT.AUTHORITY, new Bundle());
            }

            if (!ContentResolver.getSyncAutomatically(ab.getAccount(), GEO_USER_CONTRACT.AUTHORITY)) {
                Log.d(TAG, "Enabling Cmore Client Sync");
                ContentResolver.setSyncAutomatically(ab.getAccount(), GEO_USER_CONTRACT.AUTHORITY, true);
            } else if (!ContentResolver.isSyncPending(ab.getAccount(), GEO_USER_CONTRACT.AUTHORITY)) {
                ContentResolver.requestSync(ab.getAccount(), GEO_USER_CONTRACT.AUTHORITY, new Bundle());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error reading local Cmore Account", Toast.LENGTH_LONG).show();
            finish();
        }

        setContentView(R.layout.activity_compass);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment can only be found after setContentView has inflated the layout that holds
        // it.
        mFragment = (CompassFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        Intent intent = getIntent();
        // The intent is forwarded only when it carries extras.
        if (intent.getExtras() != null) {
            mFragment.onNewIntent(intent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stored so that later getIntent calls return this newest intent.
        setIntent(intent);
        mFragment.onNewIntent(intent);
    }
}
