/*
 * Hosts the issue list screen: onCreate sets up the toolbar, the drawer, the floating button and a
 * navigation header showing the active user and share group. On Android M and later it asks for
 * storage, camera and audio permissions and closes the screen if any is refused. The floating
 * button starts CreateActivity for a result, and its return resets the list to show all issues.
 * Drawer items either trigger a sync or open a single-choice dialog that hands the choice to
 * IssueListFragment.applyFilterSort. Filter choices are kept in the private "filter" preferences,
 * keyed by the menu title, so the dialog can pre-check the last choice.
 */
package csir.cmore.cbug;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.User;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.sync.R;

public class CBugMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = "CBugMainActivity";
    private IssueListFragment mIssueListFragment;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private ImageView mThumbView;
    private String mUserDisplayname;
    private String mUserThumbPath;

    private static final int PERMISSIONS_REQUEST = 1338;
    private static final int CREATE_ISSUE_REQUEST_CODE = 5;

    private final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    private final String FILTER_PREFERENCE = "filter";

    /**
     * checkSelfPermission exists only from API 23, so this is reached only behind the SDK check in
     * onCreate or from the callback that follows a runtime request.
     */
    @TargetApi(23)
    private boolean hasPermission(String perm) {
        return checkSelfPermission(perm)==PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The three permissions are checked and requested as one group, and hasAllPermissions stops at
     * the first one that is not granted.
     */
    final String[] INITIAL_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    @TargetApi(23)
    private boolean hasAllPermissions() {
        for (String perm : INITIAL_PERMISSIONS) {
            if (!hasPermission(perm)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // grantResults is ignored and the whole set is checked again, so refusing any one
                // of the three closes the activity.
                if (!hasAllPermissions()) {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbug_activity_main);
        Toolbar toolbar = (Toolbar) findViewById(csir.cmore.lib.R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Issues");

        // Below M the permissions are granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Checking permissions...");

            if (!hasAllPermissions()) {
                requestPermissions(INITIAL_PERMISSIONS, PERMISSIONS_REQUEST);
            }
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createIssue();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView)
                findViewById(R.id.nav_view);
        //Set the menu listener
        navigationView.setNavigationItemSelectedListener(this);

        // Get the header nav title
        View headerView = navigationView.getHeaderView(0);
        mTitleView = (TextView)headerView.findViewById(R.id.nav_title);
        mDescriptionView = (TextView)headerView.findViewById(R.id.nav_description);
        mThumbView = (ImageView)headerView.findViewById(R.id.userthumb);

        // The list fragment comes from the layout, and it must exist before any dialog or result
        // callback calls applyFilterSort on it.
        mIssueListFragment = (IssueListFragment)getSupportFragmentManager().
                findFragmentById(R.id.issue_fragment);

        // Get current active user to retrieve some info
        AccountHelper ah = new AccountHelper(this);
        mDescriptionView.setText(ah.getActiveShareGroupName());

        // The account username is the fallback title; the stored display name replaces it only
        // when a User with this server id is found locally.
        mUserDisplayname = ah.getUsername();

        UserProcessor up = new UserProcessor(getApplicationContext());
        User user = up.findByServerId(ah.getUserId());

        if (user != null) {
            mUserDisplayname = user.getDisplayName();

            mUserThumbPath = user.getIconUrl();
            // Without an icon URL a bundled icon is shown, and when no User is found the thumbnail
            // keeps the layout's default.
            if (mUserThumbPath != null) {
                Bitmap bm = BitmapHelper.readBitmap(Uri.parse(mUserThumbPath), 200);
                mThumbView.setImageBitmap(bm);
            }
            else
                mThumbView.setImageResource(R.drawable.cbug_user_icon);
        }

        mTitleView.setText(mUserDisplayname);

    }

    public void createIssue() {
        startActivityForResult(new Intent(this, CreateActivity.class),
                CREATE_ISSUE_REQUEST_CODE);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any return from CreateActivity, a cancel included, clears
        // the filters. Index 0 is "All" in both the status and category lists, so the saved
        // choices match the list state.
        if (requestCode == CREATE_ISSUE_REQUEST_CODE) {
            mIssueListFragment.applyFilterSort(null, "All");
            setTitle("Issues");
            setFilterPreference("Category", 0);
            setFilterPreference("Status", 0);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        if (item.getTitle().toString().toLowerCase().equals("sync")) {
            // The menu title is matched case-insensitively; every other item title is passed on as
            // the dialog's property.
            IncidentData.syncNow(getApplicationContext(), getContentResolver());
            Toast.makeText(getApplicationContext(), "Synchronizing", Toast.LENGTH_SHORT).show();
        }
        else
            showFilterSortDialog(item.getTitle().toString());

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed after both branches, so a sync or a dialog never leaves it open
        // behind.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void showFilterSortDialog(final String property) {
        String[][] items =
                {
                    {"Ascending", "Descending"},
                    {"All", "Logged", "Vetted", "Assigned"},
                    {"All", "Blueprint", "Core", "Mobile", "Portal"}
                };

        // Titles other than status and category fall to row 0, the sort order options; for example
        // "Priority" gets Ascending and Descending.
        int selector = 0;
        if (property.toLowerCase().equals("status"))
            selector = 1;
        else if (property.toLowerCase().equals("category"))
            selector = 2;

        final CharSequence[] options = items[selector];

        // The checked item comes from the preference saved under this exact title, which is 0 when
        // none was stored.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(property)
                .setSingleChoiceItems(options, getFilterPreference(property), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected) {
                        // Sort properties only reorder the list: they neither rename the screen
                        // nor save a preference, so getFilterPreference returns 0 for them unless
                        // that key already holds a value.
                        if (property.toLowerCase().equals("priority") || property.toLowerCase().equals("timestamp")) {
                            mIssueListFragment.applyFilterSort(property, options[indexSelected].toString());
                        } else {
                            mIssueListFragment.applyFilterSort(property, options[indexSelected].toString());
                            // For example, choosing index 2 in the Status dialog applies "Vetted",
                            // titles the screen "Vetted" and stores Status=2, so the next Status
                            // dialog pre-checks Vetted; choosing "All" brings back the title
                            // "Issues".
                            setTitle(options[indexSelected].toString().equals("All") ? "Issues" : options[indexSelected].toString());
                            setFilterPreference(property, indexSelected);
                        }
                        dialog.dismiss(); // Tapping option will dismiss dialog
                    }
                }).create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Nothing to do on cancel
            }
        });
        dialog.getListView().setDivider(
                new ColorDrawable(Color.BLUE));
        dialog.getListView().setHeaderDividersEnabled(true);

        dialog.show();
    }

    /**
     * Keys are the menu titles as given, so case matters and "Status" and "status" are separate
     * entries; apply() writes in the background.
     */
    public void setFilterPreference(String type, int value) {
        SharedPreferences settings = getSharedPreferences(FILTER_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(type, value);
        editor.apply();
    }

    public int getFilterPreference(String type) {
        SharedPreferences settings = getSharedPreferences(FILTER_PREFERENCE, Context.MODE_PRIVATE);

        return settings.getInt(type, 0);
    }
}
