/*
 * Acts as the main screen. Before any UI is built, onCreate asks for runtime permissions and
 * usage-stats access, warns when power saving is on, and makes sure a sync account exists. If
 * there is no account it creates one and closes, so the rest of setup only runs once an account is
 * present. With an account, it turns on automatic sync for incidents and chat, starts syncs and
 * the SOS service, and then wires a navigation drawer and a two-page pager of incident and chat
 * lists. Drawer items either switch pages or open other screens. A settings result that reports a
 * data wipe refreshes the home-screen widget and closes the activity.
 */
package csir.cmore.sync;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import csir.cmore.chat.ChatData;
import csir.cmore.chat.ChatListFragment;
import csir.cmore.chat.UserData;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.saw.IncidentData;
import csir.cmore.saw.IncidentListFragment;
import csir.cmore.saw.WidgetProvider;
import csir.cmore.scope.compass.CompassActivity;
import csir.cmore.shot.CShotMainActivity;
import csir.cmore.sync.sos.SOSService;

import java.util.ArrayList;
import java.util.List;

public class CmoreActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds exactly two pages, in the order the fragments are added in onCreate; INCIDENT_SCREEN
     * and CHAT_SCREEN index into it.
     */
    protected ViewPager mPager;
    protected ScreenPagerAdapter mScreenPagerAdapter;
    protected DrawerLayout mDrawer;

    /**
     * Page indices. They must match the order of the fragments list and of pagerTitles.
     */
    public final static int INCIDENT_SCREEN = 0;
    public final static int CHAT_SCREEN = 1;

    private static final String TAG = "CmoreActivity";
    /**
     * Request codes that tell the permission callback and the activity-result callback which
     * request they belong to.
     */
    private static final int PERMISSIONS_REQUEST = 1338;
    private static final int SETTINGS_REQUEST = 1342;

    /**
     * The same action string the widget framework uses for update broadcasts, so WidgetProvider
     * treats the broadcast sent by updateWidget as a normal refresh.
     */
    private static final String ACTION_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";

    /**
     * Requested together. If any one of them is still denied after the request, the activity
     * closes.
     */
    private static final String[] INITIAL_PERMISSIONS = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Indexed by pager position, so a new page needs a title here too, or onPageSelected will
     * index past the end.
     */
    private static final String pagerTitles[] = {
            "Cmore Events",
            "Cmore Chat"
    };


    /**
     * checkSelfPermission exists only from API 23 on, so callers must guard with an SDK check, as
     * onCreate does.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == this.checkSelfPermission(perm));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasAllPermissions() {
        // Stops at the first missing permission and logs only that one. The result is true only
        // when every entry is granted.
        for (String permission : INITIAL_PERMISSIONS) {
            if (!hasPermission(permission)) {
                Log.e(TAG, "Don't have the permission: " + permission);
                // return immediately if one permission is missing
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The actual grant state is queried again instead of reading grantResults. A partial
        // denial therefore finishes the activity just like a full one.
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                boolean allAllowed = hasAllPermissions();
                if (!allAllowed) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Kept for the power-save check further down, which runs whether or not the M branch runs.
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Checking permissions...");
            if (!hasAllPermissions()) {
                // The request is asynchronous, so onCreate keeps going. The outcome arrives in
                // onRequestPermissionsResult.
                this.requestPermissions(INITIAL_PERMISSIONS, PERMISSIONS_REQUEST);
            }

            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing, so any value other than
            // MODE_ALLOWED leads to the prompt.
            int mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), getPackageName());

            if ((mode != AppOpsManager.MODE_ALLOWED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Allow Usage Access");
                // The dialog cannot be cancelled, so the only way out is OK, which opens the
                // system usage-access settings.
                alertDialogBuilder
                        .setMessage("Please enable access to Data Usage stats for the Cmore app")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                CmoreActivity.this.startActivity(intent);
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }

        boolean psm = false;

        // isPowerSaveMode exists only from API 21 on. On older devices only the vendor settings
        // below can set psm.
        if (Build.VERSION.SDK_INT >= 21) {
            psm = pm.isPowerSaveMode();
        }

        // Vendor specific power saving switches (Samsung, HTC)
        if (!psm) {
            // These are read only when the platform flag is off. A value of "1" in either setting
            // counts as power saving on.
            String val = Settings.System.getString(getContentResolver(), "psm_switch");
            String val2 = Settings.System.getString(getContentResolver(), "user_powersaver_enable");

            if (val != null && TextUtils.equals(val, "1")) {
                psm = true;
            }

            if (val2 != null && TextUtils.equals(val2, "1")) {
                psm = true;
            }
        }

        if (psm) {
            Log.d(TAG, "Power Saving is enabled!");
            Toast.makeText(this, "POWER SAVING is enabled! It will affect GPS and connectivity!", Toast.LENGTH_LONG).show();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmore);

        IncidentContract mIncidentContract = new IncidentContract();
        ChatContract mChatContract = new ChatContract();

        AccountHelper accountHelper = new AccountHelper(this);
        try {
            // With no account yet, one is created and the activity finishes. The toolbar, drawer
            // and pager wiring below is skipped.
            if (accountHelper.getAccount() == null) {
                accountHelper.createAccount();
                finish();
                return;
            } else {
                accountHelper.resetTokenRetryCounter();

                // Make sure the content providers sync automatically
                if (!ContentResolver.getSyncAutomatically(accountHelper.getAccount(), mIncidentContract.AUTHORITY)) {
                    Log.d(TAG, "Enabling Incident Sync");
                    ContentResolver.setSyncAutomatically(accountHelper.getAccount(), mIncidentContract.AUTHORITY, true);
                }

                IncidentData.syncNow(this);
                // The power-button panic listens while the app runs.
                if (!SOSService.isServiceRunning)
                    startService(new Intent(this, SOSService.class));

                if (!ContentResolver.getSyncAutomatically(accountHelper.getAccount(), mChatContract.AUTHORITY)) {
                    Log.d(TAG, "Enabling Chat Sync");
                    ContentResolver.setSyncAutomatically(accountHelper.getAccount(), mChatContract.AUTHORITY, true);
                }
                // Chat and user syncs are requested only when ChatData reports that a sync is
                // needed. The incident sync above runs on every launch.
                if (ChatData.syncRequired(this)) {
                    ChatData.syncNow(accountHelper.getAccount());
                    UserData.syncNow(accountHelper.getAccount());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Error reading local Cmore Account", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Starts with the title for page 0, which matches the INCIDENT_SCREEN page selected below.
        toolbar.setTitle(pagerTitles[0]);
        setSupportActionBar(toolbar);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation button. syncState draws the indicator to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mPager = (ViewPager) findViewById(R.id.pager);
        // The order of these adds defines the page indices used everywhere else.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(IncidentListFragment.newInstance());
        fragments.add(ChatListFragment.newInstance());

        mScreenPagerAdapter = new ScreenPagerAdapter(getSupportFragmentManager(), fragments);

        mPager.setAdapter(mScreenPagerAdapter);
        mPager.setCurrentItem(INCIDENT_SCREEN);
        // A limit of 3 is more than the two pages, so both fragments stay alive when the user
        // switches between them.
        mPager.setOffscreenPageLimit(3);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                toolbar.setTitle(pagerTitles[position]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        PackageManager packageManager = getPackageManager();

        // Because of the else-if chain, at most one message appears: the first of these packages
        // found in this order.
        if (isPackageInstalled("csir.cmore.cchat", packageManager)) {
            Toast.makeText(this, "Please uninstall the old cChat app", Toast.LENGTH_LONG).show();
        } else if (isPackageInstalled("csir.cmore.csaw", packageManager)) {
            Toast.makeText(this, "Please uninstall the old cSaw app", Toast.LENGTH_LONG).show();
        } else if (isPackageInstalled("csir.cmore.cscope", packageManager)) {
            Toast.makeText(this, "Please uninstall the old cScope app", Toast.LENGTH_LONG).show();
        } else if (isPackageInstalled("csir.cmore.cshot", packageManager)) {
            Toast.makeText(this, "Please uninstall the old cShot app", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries the market: scheme first. If no app handles it, the Play Store web page for the same
     * package is opened instead.
     */
    private void openPlayStoreApp(String appPackageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * A package counts as installed when getPackageInfo returns. Only NameNotFoundException marks
     * it missing.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        boolean found = true;
        try {
            packageManager.getPackageInfo(packagename, 1);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    /**
     * Returns true only for the six known item ids, and the drawer closes only in those cases.
     * Unknown ids leave the drawer open and return false.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        boolean selected = false;

        if (id == R.id.nav_config) {
            Intent newIntent = new Intent(this, SettingsActivity.class);
            // Started for a result so that onActivityResult can react when settings reports a data
            // wipe.
            startActivityForResult(newIntent, SETTINGS_REQUEST);
            selected = true;
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_notifications) {
            Intent newIntent = new Intent(this, NotificationListActivity.class);
            startActivity(newIntent);
            selected = true;
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_cshot) {
            Intent newIntent = new Intent(this, CShotMainActivity.class);
            startActivity(newIntent);
            selected = true;
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_incidents) {
            mPager.setCurrentItem(INCIDENT_SCREEN);
            selected = true;
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_chat) {
            mPager.setCurrentItem(CHAT_SCREEN);
            selected = true;
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_cscope) {
            Intent newIntent = new Intent(this, CompassActivity.class);
            startActivity(newIntent);
            selected = true;
            mDrawer.closeDrawer(GravityCompat.START);
        }

        return selected;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. It only leaves the activity when the drawer is already
        // closed.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on RESULT_OK from the settings request. The DATA_WIPE extra then refreshes the
        // widget before the activity finishes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SETTINGS_REQUEST:
                    if (data.hasExtra("DATA_WIPE")) {
                        updateWidget(this);
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * Sends an explicit update broadcast to WidgetProvider that carries the ids of all of its
     * current widgets. newContext is used to find those ids, while the intent is built and sent
     * from this activity.
     */
    public void updateWidget(Context newContext) {
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(ACTION_UPDATE);

        final AppWidgetManager mgr = AppWidgetManager.getInstance(newContext);
        final ComponentName cn = new ComponentName(newContext, WidgetProvider.class);
        int ids[] = mgr.getAppWidgetIds(cn);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }
}
