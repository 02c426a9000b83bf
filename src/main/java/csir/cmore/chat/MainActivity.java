/*
 * Launcher screen that switches to full screen with no title bar. On API 23 and later it checks
 * four runtime permissions and requests any that are missing. Once all four are granted, it opens
 * ChatListActivity and finishes itself; if any is still missing after the request, it simply
 * finishes.
 */
package csir.cmore.chat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import csir.cmore.lib.providers.ChatContract;

public class MainActivity extends Activity {
    public static final String TAG = "MainActivity";
    public static final String NEW_CHAT_ID = "csir.cmore.cchat.NEW_CHAT_ID";

    /**
     * The request code that onRequestPermissionsResult matches.
     */
    private static final int PERMISSIONS_REQUEST = 1338;
    private final ChatContract CHAT_CONTRACT = new ChatContract();

    final String[] INITIAL_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE
    };

    /**
     * checkSelfPermission exists only from API 23, and onCreate calls this path only on those
     * versions.
     */
    @TargetApi(23)
    private boolean hasPermission(String perm) {
        return (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
    }

    @TargetApi(23)
    private boolean hasAllPermissions() {
        for (String perm : INITIAL_PERMISSIONS) {
            if (!hasPermission(perm)) return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // Checks the current permission state instead of grantResults, so any permission
                // still missing ends the activity.
                if (!hasAllPermissions()) {
                    finish();
                } else
                    loadChatsListAsync();
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window feature and flags are set before super.onCreate, because a window feature
        // must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        boolean allGood = true;
        // Below API 23, permissions are granted at install, so the list opens straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            Log.d(TAG, "Checking permissions...");
            if (!hasAllPermissions()) {
                requestPermissions(INITIAL_PERMISSIONS, PERMISSIONS_REQUEST);
                allGood = false;
            }
        }

        if (allGood) {
                loadChatsListAsync();
        }
    }


    private void loadChatsView() {
        Intent i = new Intent(this, ChatListActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * startActivity and finish run on the AsyncTask's background thread.
     */
    private void loadChatsListAsync() {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                loadChatsView();
                return null;
            }
        }.execute();
    }
}
