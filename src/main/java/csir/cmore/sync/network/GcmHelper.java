package csir.cmore.sync.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import csir.cmore.sync.SettingsActivity;

import java.sql.Timestamp;

/**
 * Provides the GCM registration id for this device
 */
public class GcmHelper {
    /**
     * Google GCM Sender ID
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Seven days in milliseconds: 1000 * 3600 * 24 * 7 = 604,800,000. The product is computed in
     * int arithmetic and still fits below Integer.MAX_VALUE before it is widened to long.
     */
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    private static final String TAG = "GcmHelper";
    private static volatile boolean gcmBusy = false;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

    /**
     * Get GCM regsitration id
     * @param context Android context
     * @return GCM RegId
     */
    public static String getGcmRegId(Context context) {
        String regid = getLocalRegId(context);
        // An empty id starts a background registration unless one is already running. This call
        // still returns the empty id, so callers must handle "" and ask again later.
        if (regid.length() == 0) {
            synchronized (GcmHelper.class) {
                if (!gcmBusy) {
                    gcmBusy = true;
                    registerBackground(context);
                }
            }
        }
        Log.v(TAG, "GCM ID requested. Replying with GCM ID: " + regid);
        return regid;
    }

    /**
     * Query the Android system for the last stored GCM registration id
     * @param context Application context
     * @return the last used GCM registration id
     */
    private static String getLocalRegId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Log.d(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated;
        //noinspection ConstantConditions
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // A stored id is treated as absent after an app update or after the stored expiry time.
        // This forces a fresh token and a new server update.
        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
            Log.d(TAG, "App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }


    private static SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is persisted in shared preferences
        return context.getSharedPreferences(SettingsActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static boolean isRegistrationExpired(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // checks if the information is not stale
        long expirationTime =
                prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // A missing expiry reads as -1, so a registration saved without an expiry time always
        // counts as expired.
        return System.currentTimeMillis() > expirationTime;
    }


    private static void registerBackground(final Context context) {
        /* Use AsyncTask to make the GCM request (we do not want to block the main UI thread) */
        new AsyncTask() {
            @Override
            protected String doInBackground(Object[] params) {
                String msg;
                Log.v(TAG, "GCM invalid. Getting new GCM ID");
                // The flag is set by getGcmRegId before this task starts and cleared only in
                // onPostExecute on the main thread. Further requests stay blocked until the
                // result has been delivered.
                Context context = (Context) params[0];
                try {
                    Log.v(TAG, "Requesting GCM ID from Google");

                    InstanceID instanceID = InstanceID.getInstance(context);
                    String regid = instanceID.getToken(SENDER_ID, "GCM");
                    msg = "Device registered, registration id = " + regid;

                    // An empty token is neither stored nor sent, so the next getGcmRegId call will
                    // try to register again.
                    if (!regid.isEmpty()) {
                        // Local persistent flag that the device was registered
                        setRegistrationId(context, regid);

                        /* Let the server know of the new ID */
                        Log.v(TAG, "Successfully retrieved GCM ID. Sending to Cmore server now ...");
                        UserClientActions ca = new UserClientActions(context);
                        ca.updateUserClient(regid);
                    }

                } catch (Exception ex) {
                    // On failure nothing is persisted. The busy flag is still cleared in
                    // onPostExecute, so a later call can retry.
                    msg = "Error registering device for GCM";
                    ex.printStackTrace();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object o) {
                Log.d(TAG, (String) o);

                // Allow us to make another GCM request after we receive this one
                gcmBusy = false;
            }


        }.execute(context);
    }

    private static void setRegistrationId(Context context, String regid) {
        final SharedPreferences prefs = getGCMPreferences(context);

        // The version code is saved with the id so that getLocalRegId can reject the id after an
        // app update.
        int appVersion = getAppVersion(context);
        Log.v(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        long expirationTime =
                System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        Log.v(TAG, "Setting registration expiry time to " +
                new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // commit() writes synchronously. It is called from the background task, so the main thread
        // does not wait on disk.
        editor.commit();
    }
}
