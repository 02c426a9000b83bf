/*
 * Hosts the incident list, whose fragment comes from the activity_list layout, and gates the app
 * on four runtime permissions: fine location, external storage writes, camera and audio recording.
 * On Android M and later, onCreate requests whichever of them are missing.
 * onRequestPermissionsResult then closes the activity if any of the four is still not granted, so
 * the list stays open only once all are held.
 */
package csir.cmore.saw;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.sync.R;

/**
 * Shows the incident list fragment.
 */
public class IncidentListActivity extends AppCompatActivity {
    /**
     * Request code that ties requestPermissions to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 1338;
    private final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    public static final String NEW_INCIDENT_ID = "IncidentId";
    public static final String START_WIZARD = "StartWizard";

    public static final String TAG = "IncidentListActivity";

    final String[] INITIAL_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Needs API 23 for checkSelfPermission; it is reached only after the M check in onCreate or
     * through the permission result that follows it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasAllPermissions() {
        for (String permission: INITIAL_PERMISSIONS) {
            if (!hasPermission(permission))
                 return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // Re-checks the live permission state rather than reading grantResults, so
                // granting all but one of the four still ends the activity.
                if (!hasAllPermissions()) {
                    finish();
                }
            }
        }
    }

    /*** Sets up the base Activity */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle("Cmore Csaw");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Checking permissions...");
            // The request is asynchronous: the layout below still loads, and the answer arrives
            // later in onRequestPermissionsResult.
            if (!hasAllPermissions())
                requestPermissions(INITIAL_PERMISSIONS, PERMISSIONS_REQUEST);
        }

        super.onCreate(savedInstanceState);

        // set the list view
        setContentView(R.layout.activity_list);

        // Logs the list fragment instance that setContentView inflated from the layout.
        Log.d("Fragment", getSupportFragmentManager().findFragmentById(R.id.incident_fragment).toString());
    }

    private int mPreviousVisibleItem;
}
