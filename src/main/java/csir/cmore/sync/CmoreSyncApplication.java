/*
 * Extends the application class to load MultiDex, keep a static handle to itself, and provide
 * data-wipe and sync-coordination helpers. The static methods rely on instance, which is set in
 * onCreate, so they assume the application has already been created. clearCmoreData cancels syncs
 * and deletes two local databases. clearAllData goes further and removes all app data, or on old
 * devices the app's root folder. shouldAdapterSync lets the incident and chat sync adapters wait
 * for each other before the incident database is reset after a data-access change.
 */
package csir.cmore.sync;

import android.accounts.Account;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.GeoUserContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.InterestContract;
import csir.cmore.lib.support.NotificationHelper;
import csir.cmore.sync.network.UserClientActions;
import csir.cmore.sync.providers.DatabaseHelper;
import csir.cmore.track.MySQLiteHelper;

import java.io.File;

public class CmoreSyncApplication extends MultiDexApplication {
    private static final String TAG = "CmoreSyncApplication";

    /**
     * Set in onCreate and read by every static helper. It stays null until the application has
     * been created.
     */
    private static CmoreSyncApplication instance;
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    private static final ChatContract CHAT_CONTRACT = new ChatContract();
    private static final GeoUserContract GEO_USER_CONTRACT = new GeoUserContract();
    private static final InterestContract INTEREST_CONTRACT = new InterestContract();

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs in attachBaseContext so the secondary dex files are loaded before other app classes
        // are used.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CmoreSyncApplication getInstance() {
        return instance;
    }

    public void clearAllData() {
        clearCmoreData();
        // From KitKat on, the system clears all of the app's user data. Before that, only the root
        // folder is deleted, recursively.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
        } else {
            File dir = new File(CmoreConstants.getRootFolder(instance));
            if (deleteFile(dir)) {
                Log.i(TAG, "*** Folder " + CmoreConstants.getRootFolder(instance) + " DELETED ***");
            } else {
                Log.i(TAG, "*** Could not delete " + CmoreConstants.getRootFolder(instance));
            }
        }
    }

    public void clearCmoreData() {

        Log.i(TAG, "*** Wiping Cmore Data ***");

        // Share groups are updated and syncs cancelled only when an account exists. Both databases
        // are deleted in either case.
        AccountHelper accountHelper = new AccountHelper(instance);
        Account account = accountHelper.getAccount();
        if (account != null) {
            UserClientActions userActionsHelper = new UserClientActions(instance);
            userActionsHelper.updateShareGroupsAsync();
            cancelAllSyncs();
        }

        DatabaseHelper mDatabaseHelper = DatabaseHelper.getHelper(instance);
        // Each helper is closed before its database file is deleted, so no open connection keeps
        // using the removed file.
        mDatabaseHelper.close();
        instance.deleteDatabase(mDatabaseHelper.getDatabaseName());

        MySQLiteHelper sqLiteHelper = MySQLiteHelper.getHelper(instance);
        sqLiteHelper.close();
        instance.deleteDatabase(sqLiteHelper.getDatabaseName());
    }

    /**
     * Deletes recursively, children before their directory. Returns true only if every delete
     * succeeded, and true for a null argument. Because the recursive call comes before && result,
     * one failure does not stop the remaining deletes.
     */
    public static boolean deleteFile(File file) {
        boolean result = true;
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (String child : children) {
                    // keep deleting the remaining children even after a failure
                    result = deleteFile(new File(file, child)) && result;
                }
                result = file.delete() && result;
            } else {
                result = file.delete();
            }
        }

        return result;
    }

    /**
     * For each of the four authorities, cancels pending or running syncs and then turns automatic
     * sync off. Without an account it does nothing.
     */
    public static void cancelAllSyncs() {

        AccountHelper accountHelper = new AccountHelper(instance);
        Account account = accountHelper.getAccount();
        if (account != null) {
            ContentResolver.cancelSync(account, INCIDENT_CONTRACT.AUTHORITY);
            ContentResolver.setSyncAutomatically(account, INCIDENT_CONTRACT.AUTHORITY, false);
            ContentResolver.cancelSync(account, CHAT_CONTRACT.AUTHORITY);
            ContentResolver.setSyncAutomatically(account, CHAT_CONTRACT.AUTHORITY, false);
            ContentResolver.cancelSync(account, GEO_USER_CONTRACT.AUTHORITY);
            ContentResolver.setSyncAutomatically(account, GEO_USER_CONTRACT.AUTHORITY, false);
            ContentResolver.cancelSync(account, INTEREST_CONTRACT.AUTHORITY);
            ContentResolver.setSyncAutomatically(account, INTEREST_CONTRACT.AUTHORITY, false);
        }
    }

    /**
     * Synchronized so the two adapters mark and check readiness one at a time. Example with a
     * change pending: IncidentSyncAdapter calls first, marks itself ready, sees chat not ready and
     * gets false. ChatSyncAdapter then finds both ready, resets the database, sends the
     * notification, clears both flags and the pending change, and gets true.
     */
    public static synchronized boolean shouldAdapterSync(Context context, String adapterTag) {
        AccountHelper accountHelper = new AccountHelper(context);
        if (accountHelper.getAccount() == null) {
            return false;
        }

        // With no pending data-access change, each adapter may sync right away without waiting for
        // the other.
        if (!accountHelper.isDataAccessChangePending()) {
            return true;
        }

        accountHelper.setSyncAdapterReady(adapterTag, true);

        // Wait until both sync adapters are ready before resetting the database
        if (!accountHelper.isSyncAdapterReady("IncidentSyncAdapter") ||
                !accountHelper.isSyncAdapterReady("ChatSyncAdapter")) {
            return false;
        }

        UserClientActions userActionsHelper = new UserClientActions(instance);
        userActionsHelper.updateShareGroupsAsync();

        DatabaseHelper mDatabaseHelper = DatabaseHelper.getHelper(instance);
        mDatabaseHelper.close();
        instance.deleteDatabase(mDatabaseHelper.getDatabaseName());

        NotificationHelper.sendNotification(context, "service", accountHelper.getDataAccessChangeMessage());

        // Clearing both flags and the pending change ensures the next sync goes through the early
        // return above rather than resetting again.
        accountHelper.setSyncAdapterReady("IncidentSyncAdapter", false);
        accountHelper.setSyncAdapterReady("ChatSyncAdapter", false);
        accountHelper.setDataAccessChangePending(false, "");

        return true;
    }

}
