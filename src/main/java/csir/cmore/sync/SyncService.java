package csir.cmore.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the sync adapter for the sync manager. A service can carry one syncadapter description,
 * so each synced authority has its own subclass in the manifest.
 */
public class SyncService extends Service {

    private static SyncAdapter sSyncAdapter;

    public static class Incident extends SyncService {
    }

    public static class Chat extends SyncService {
    }

    public static class GeoUser extends SyncService {
    }

    public static class Interest extends SyncService {
    }

    @Override
    public void onCreate() {
        synchronized (SyncService.class) {
            if (sSyncAdapter == null)
                sSyncAdapter = new SyncAdapter(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
