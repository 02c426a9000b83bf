/*
 * Runs as a foreground service that, while alive, keeps a ScreenStateReceiver registered for
 * screen on and off broadcasts. The static isServiceRunning flag is true between onCreate and
 * onDestroy. Each start command posts a notification that opens CmoreActivity and asks to be
 * restarted if killed. Binding is refused.
 */
package csir.cmore.sync.sos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import csir.cmore.sync.R;

/**
 * Foreground service that listens for screen on and off events
 */
public class SOSService extends Service {
    private static final String TAG = "SOSService";
    public static int count = 0;

    /**
     * Static, so it is shared across the process and resets to false when the process is
     * recreated.
     */
    public static boolean isServiceRunning = false;

    /**
     * The same instance must be passed to registerReceiver and unregisterReceiver.
     */
    private ScreenStateReceiver mScreenStateReceiver = new ScreenStateReceiver();

    public SOSService() {
        Log.d(TAG, "SOSService - Constructor");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        final IntentFilter screenStateFilter = new IntentFilter();

        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts are only delivered to receivers registered at runtime, so
        // registration happens here.
        registerReceiver(mScreenStateReceiver, screenStateFilter);
        isServiceRunning = true;
    }

    @Override
    public void onDestroy() {
        isServiceRunning = false;
        Log.d(TAG, "onDestroy");

        // Unregistered before super.onDestroy so the receiver does not outlive the service.
        unregisterReceiver(mScreenStateReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");


        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        // The target activity is named explicitly by package and class name.
        notificationIntent.setClassName("csir.cmore.sync", "csir.cmore.sync.CmoreActivity");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.cmore_logo_eye)
                        .setContentTitle("CMORE")
                        .setContentText("Tap to see events")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Tap to see events"))
                        .setDefaults(Notification.DEFAULT_VIBRATE);

        mBuilder.setContentIntent(pendingIntent);
        // The start id is used as the notification id.
        startForeground(startId, mBuilder.build());

        // START_STICKY lets the system restart the service after it is killed, possibly with a
        // null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.d(TAG, "onBind - " + intent);
        // Returning null refuses any bind request.
        return null;
    }
}
