/*
 * Builds the app's settings screen and keeps it in step with the account, the tracking service and
 * the server. On Android M and later the activity first asks for location, camera and storage
 * access, and it closes if any of them is refused. It then sets default preference values and
 * shows SettingsFragment in place of its content. The fragment reads account state from
 * AccountHelper and turns preferences on or off to match it. It wires dialogs for switching
 * account and wiping data, and reacts to preference edits by restarting tracking, changing the
 * active share group or sending updates to the server.
 */
package csir.cmore.sync;

import android.Manifest;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.network.ServiceActions;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.sync.network.UserClientActions;
import csir.cmore.sync.support.PhotoFileService;
import csir.cmore.track.TrackService;

import java.util.Arrays;
import java.util.List;

/**
 * Settings screen.
 */
public class SettingsActivity extends FragmentActivity {

    private static final String TAG = "SettingsActivity";

    // Constants for SharedPreferences & Preference keys
    public static final String PREF_TRACKING = "prefTracking";
    public static final String PREF_NOTIFY = "prefNotify";
    public static final String PREF_ACCURACY = "prefAccuracy";
    public static final String DATA_WIPE = "DATA_WIPE";
    public static final String PREF_NOTIFY_TYPE = "prefNotifyType";

    /**
     * Every permission the screen needs before it can be used; hasAllPermissions checks each one
     * and onCreate requests them all together.
     */
    final String[] INITIAL_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Accuracy values are strings because ListPreference stores its entry values as strings;
     * updateValues offers only "0" and "1".
     */
    public static final String ACCURACY_HIGH = "0";
    public static final String ACCURACY_OPTIMISED = "1";
    public static final String ACCURACY_LOW = "2";

    /**
     * Constant names match preference keys exactly, so Toggles.valueOf(key) can turn a changed key
     * straight into a constant.
     */
    private enum Toggles {
        prefTracking, prefVideo, prefAudio, prefNotify
    }

    /**
     * Request code for the permission request; onRequestPermissionsResult answers only this code.
     */
    private final static int PERMISSIONS_REQUEST = 1338;
    private static final int REQUEST_LOGIN = 123;

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == checkSelfPermission(perm));
    }

    /**
     * Returns false as soon as one permission in INITIAL_PERMISSIONS is missing, so the result is
     * true only when all three are granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasAllPermissions() {
        for (String perm : INITIAL_PERMISSIONS) {
            if (!hasPermission(perm))
                return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // grantResults is not read; the live permission state is checked again, so refusing
            // any one permission closes the screen.
            case PERMISSIONS_REQUEST: {
                if (!hasAllPermissions()) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime permissions exist only from Android M on; on older versions they are granted at
        // install, so this step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Checking permissions...");

            if (!hasAllPermissions())
                requestPermissions(INITIAL_PERMISSIONS, PERMISSIONS_REQUEST);
        }

        ActionBar myBar = getActionBar();

        if (myBar != null)
            myBar.setDisplayHomeAsUpEnabled(true);

        // Passing false makes this write the XML defaults only on the first run, so values the
        // user has already chosen are not reset.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        SettingsFragment settingsFragment = new SettingsFragment();
        // The fragment replaces the activity's root content view, so the screen has no layout of
        // its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();

        Intent intent = getIntent();

        // An extra "suicide" equal to "now" makes the activity finish at once after setup.
        if (intent.getExtras() != null) {
            String suicide = intent.getStringExtra("suicide");

            if (suicide != null && suicide.equals("now"))
                finish();
        }
    }

    // Home button closes the screen
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        // finish() does not consume the event here; the item is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A preference fragment that contains settings configurable by the user.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * References to preferences from R.xml.preferences, looked up once in onCreate and updated
         * again by updateValues and the listeners.
         */
        private ListPreference mAccuracy;
        private Preference mCatUsername, mCatServer;
        private ListPreference mShareGroup;
        private AccountHelper mAccountHelper;
        private Preference changeServer;
        private Preference wipeData;
        private Preference wipeAllData;
        private Preference prefNotifyTags;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The preference XML has to be inflated first; every findPreference call below depends
            // on it.
            addPreferencesFromResource(R.xml.preferences);

            // Preferences summaries and defaults
            mAccuracy = (ListPreference) findPreference(PREF_ACCURACY);
            mShareGroup = (ListPreference) findPreference("shareGroup");
            mCatUsername = findPreference("prefCatUsername");
            mCatServer = findPreference("prefCatServer");
            mAccountHelper = new AccountHelper(getActivity());

            changeServer = findPreference("prefChangeServer");
            // Switching account wipes local data first, then deletes the account through
            // AccountManager; the result comes back asynchronously in the callback.
            changeServer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Change Cmore Account")
                            .setMessage("This action will delete all Cmore information before invoking a new login")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    CmoreSyncApplication.getInstance().clearCmoreData();
                                    mAccountHelper.deleteAccount(new AccountManagerCallback<Boolean>() {
                                        @Override
                                        public void run(AccountManagerFuture<Boolean> future) {
                                            try {
                                                // getResult may throw if the deletion failed or was
                                                // cancelled; the catch shows the same failure toast.
                                                boolean b = future.getResult();
                                                if (b) {
                                                    Toast.makeText(getActivity(), "Account deleted", Toast.LENGTH_SHORT).show();
                                                    dialog.dismiss();
                                                    // On success finishAffinity closes this activity and
                                                    // the ones beneath it in the task that share its
                                                    // affinity, so no screen keeps using the deleted
                                                    // account.
                                                    getActivity().finishAffinity();
                                                } else {
                                                    Toast.makeText(getActivity(), "Failed to delete account", Toast.LENGTH_SHORT).show();
                                                    dialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(getActivity(), "Failed to delete account", Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();

                    return true;
                }
            });

            wipeData = findPreference("prefWipeSomeData");
            // Wipes only the app's data and leaves the account in place, unlike the change-account
            // action.
            wipeData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Wipe data")
                            .setMessage("This action will delete app information.")
                            .setPositiveButton("Wipe Data", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    CmoreSyncApplication.getInstance().clearCmoreData();
                                    Intent intent = new Intent();
                                    // The extra goes back to whichever activity started this one
                                    // with a result, so it can see that a wipe happened.
                                    intent.putExtra(DATA_WIPE, DATA_WIPE);

                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();

                    return true;
                }
            });

            wipeAllData = findPreference("prefWipeAllData");
            wipeAllData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Wipe Data + Cache")
                            .setMessage("This action will delete all information including image cache.")
                            .setPositiveButton("Wipe Data + Cache", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    // clearAllData is used here in place of clearCmoreData; the
                                    // dialog text says it also clears the image cache.
                                    CmoreSyncApplication.getInstance().clearAllData();
                                    Intent intent = new Intent();
                                    intent.putExtra(DATA_WIPE, DATA_WIPE);

                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                    return true;
                }
            });

            // Preferences summary and listeners for Android Sync
            findPreference("prefAndroidSync").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
                    startActivity(i);
                    return true;
                }
            });

            // Shown for information only; the user cannot click it.
            findPreference("prefAndroidAccount").setEnabled(false);
            prefNotifyTags = findPreference("prefNotifyTags");
            prefNotifyTags.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // The dialog is given an empty arguments bundle.
                    Bundle arguments = new Bundle();

                    TagNotificationDialogFragment tagNotificationDialogFragment = new TagNotificationDialogFragment();
                    tagNotificationDialogFragment.setArguments(arguments);
                    // The framework fragment manager is used here rather than the support one, to
                    // match the dialog fragment type.
                    tagNotificationDialogFragment.show(getActivity().getFragmentManager(), TAG);
                    return true;
                }
            });

            // With no account, account creation is started and this screen closes; updateValues
            // still runs before the activity is gone.
            if (mAccountHelper.getAccount() == null) {
                mAccountHelper.createAccount();
                getActivity().finish();
            }
            updateValues();
        }

        /**
         * A non-null base URL is the test for a connected account; that decides whether the
         * account-related preferences are enabled.
         */
        private void updateValues() {
            if (mAccountHelper.getBaseUrl() != null) {
                mCatUsername.setTitle("Cmore username: " + mAccountHelper.getUsername());
                mCatServer.setTitle(mAccountHelper.getBaseUrl());
                findPreference(PREF_NOTIFY).setEnabled(true);
                findPreference(PREF_TRACKING).setEnabled(true);
                findPreference("prefWipeSomeData").setEnabled(true);
                findPreference("prefWipeAllData").setEnabled(true);
                prefNotifyTags.setEnabled(true);
                // Share groups and tag notification defaults are loaded only when connected,
                // because both come from the account.
                populateShareGroups();
            } else {
                mCatServer.setTitle("Cmore is not Connected!");
                findPreference(PREF_NOTIFY).setEnabled(false);
                findPreference(PREF_TRACKING).setEnabled(false);
                findPreference("prefWipeSomeData").setEnabled(false);
                findPreference("prefWipeAllData").setEnabled(false);
                prefNotifyTags.setEnabled(false);
            }
            // Entries and values are parallel arrays: "High" maps to "0" and "Optimised" maps to
            // "1".
            String[] profileNames = {
                    "High",
                    "Optimised"};
            String[] profileValues = {
                    ACCURACY_HIGH,
                    ACCURACY_OPTIMISED
            };
            mAccuracy.setEnabled(true);
            mAccuracy.setEntries(profileNames);
            mAccuracy.setEntryValues(profileValues);
            mAccuracy.setDefaultValue(ACCURACY_OPTIMISED);
        }


        /**
         * Seeds the notification list with every tag from the provider, but only when the list is
         * null or empty. Once the user has a selection it is left as is. Rows are ordered by
         * domain id and then name. The value stored is column 1 of TAG_CONTRACT.PROJECTION.
         */
        public void configureNotificationTags() {

            List<String> tagNotificationList = mAccountHelper.getTagNotificationList();

            if (tagNotificationList == null || tagNotificationList.isEmpty()) {

                Cursor cursor = getActivity().getContentResolver().query(TAG_CONTRACT.CONTENT_URI,
                        TAG_CONTRACT.PROJECTION, null,
                        null, "tagDomainId, name ASC");

                // The cursor is closed in finally, so it is released even if reading or adding a
                // tag throws.
                try {
                    while (cursor.moveToNext()) {

                        mAccountHelper.addTagNotification(cursor.getString(1));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        private static final TagContract TAG_CONTRACT = new TagContract();

        /**
         * The listener is registered in onResume and removed in onPause, so preference changes are
         * only handled while the fragment is visible.
         */
        @Override
        public void onResume() {
            super.onResume();
            // Set up listeners for the preference changes.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // Unregister the listeners.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * Reacts to preference changes.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each changed key is handled by its own branch; PREF_NOTIFY_TYPE and keys without a
            // branch do nothing.
            if (key.equals("shareGroup")) {
                setNewActiveShareGroup(mShareGroup.getValue());
            } else if (key.equals(PREF_ACCURACY)) {
                // A running TrackService is stopped and started again after the accuracy changes;
                // when the service is not running, nothing is started.
                if (TrackService.isServiceRunning) {
                    getActivity().stopService(new Intent(getActivity(), TrackService.class));
                    getActivity().startService(new Intent(getActivity(), TrackService.class));
                }
                // update via Web
                UserClientActions uca = new UserClientActions(getActivity());
                uca.updateUserClientAsync();
            } else if (key.equals(PREF_NOTIFY)) {
                CheckBoxPreference notify = (CheckBoxPreference) findPreference(key);
                // Tag notification choices can only be edited while notifications are switched on.
                findPreference("prefNotifyTags").setEnabled(notify.isChecked());
            } else if (!key.equals(PREF_NOTIFY_TYPE)) {
                // Only PREF_TRACKING gets past this test, so prefTracking is the only constant
                // that reaches the switch below.
                if (key.equals(PREF_TRACKING)) {
                    CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
                    boolean isChecked = pref.isChecked();
                    // The server gets "Available" when tracking is checked and "Disabled" when it
                    // is not.
                    String s = isChecked ? "Available" : "Disabled";
                    Toggles enumVal = Toggles.valueOf(key);
                    ServiceActions sa = new ServiceActions(getActivity());
                    try {
                        switch (enumVal) {
                            case prefTracking:
                                sa.updateClientServiceAsync(CmoreConstants.ClientServiceType.Tracking.name(), s);
                                break;
                            case prefVideo:
                                break;
                            case prefAudio:
                                break;
                            case prefNotify:
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }

                }
            }
        }

        /**
         * Seeds tag notifications first and then fills the share group list. The list stays
         * unchanged when the account has no group names. Names and ids are read as parallel
         * arrays, so entry i shows name i and stores id i.
         */
        private void populateShareGroups() {

            // configure for Tag notifications
            configureNotificationTags();

            String[] shareGroupEntries = mAccountHelper.getShareGroupNames();
            if (shareGroupEntries != null && shareGroupEntries.length > 0) {
                mShareGroup.setEnabled(true);
                mShareGroup.setEntries(shareGroupEntries);
                mShareGroup.setEntryValues(mAccountHelper.getShareGroupIds());
                mShareGroup.setValue(mAccountHelper.getActiveShareGroupId());
                mShareGroup.setSummary("Events will be posted to the " + mAccountHelper.getActiveShareGroupName() + " ShareGroup");
            }
        }

        private void setNewActiveShareGroup(String newActiveShareGroup) {
            mAccountHelper.setActiveShareGroupId(newActiveShareGroup);
            // The names array is read at the position the id has in the ids array. With ids
            // {"5","9"} and names {"A","B"}, choosing "9" gives index 1, which is name "B". This
            // depends on the two arrays staying parallel.
            int index = Arrays.asList(mAccountHelper.getShareGroupIds()).indexOf(newActiveShareGroup);
            mAccountHelper.setActiveShareGroupName(mAccountHelper.getShareGroupNames()[index]);
            mShareGroup.setSummary("Events will be posted to the " + mAccountHelper.getActiveShareGroupName() + " ShareGroup");
            // Mode 0 sends a widget update so the widget can show the new active group.
            updateWidget(0);

            // configure for Tag notifications
            configureNotificationTags();

            // update via Web
            UserClientActions uca = new UserClientActions(getActivity());
            uca.updateUserClientAsync();
        }

        /**
         * Looks for PhotoFileService among the running services by comparing class names.
         * Integer.MAX_VALUE means the list is not capped.
         */
        private boolean isFileServiceRunning() {
            ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (PhotoFileService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Updates App Widget (0 = update, 1 = disable).
         */
        private void updateWidget(final int mode) {
            Intent intent = new Intent();

            // Any mode other than 0 or 1 leaves the intent without an action, but the broadcast is
            // still sent.
            switch (mode) {
                case 0:
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    break;
                case 1:
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
                    break;
            }

            // The explicit component means only that widget provider receives the broadcast. Only
            // the one widget id stored by AccountHelper is included.
            intent.setClassName("csir.cmore.sync", "csir.cmore.saw.WidgetProvider");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAccountHelper.getCsawWidgetId()});

            getActivity().sendBroadcast(intent);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Returns false whatever the superclass returned. A nested PreferenceScreen opens as
            // its own dialog, so its action bar is set up here as well.
            super.onPreferenceTreeClick(preferenceScreen, preference);
            if (preference instanceof PreferenceScreen) {
                initializeActionBar((PreferenceScreen) preference);
            }
            return false;
        }

        /**
         * Sets up the action bar for an {@link PreferenceScreen}
         */
        public static void initializeActionBar(PreferenceScreen preferenceScreen) {
            // getDialog is null until the nested screen has been shown, so nothing is done in that
            // case.
            final Dialog dialog = preferenceScreen.getDialog();

            if (dialog != null) {
                // Initialize the action bar
                dialog.getActionBar().setDisplayHomeAsUpEnabled(true);

                // Apply custom home button area click listener to close the PreferenceScreen because PreferenceScreens are dialogs which
                // swallow events instead of passing to the activity
                View homeBtn = dialog.findViewById(android.R.id.home);

                if (homeBtn != null) {
                    View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    };

                    // Attach the listener to the container of the home icon
                    ViewParent homeBtnContainer = homeBtn.getParent();

                    // The listener is placed on the widest view found: the LinearLayout that also
                    // holds the title, or else the FrameLayout around the icon, or else the icon
                    // itself.
                    if (homeBtnContainer instanceof FrameLayout) {
                        ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();

                        if (containerParent instanceof LinearLayout) {
                            // This view also contains the title text, set
                            // the whole view as clickable
                            ((LinearLayout) containerParent).setOnClickListener(dismissDialogClickListener);
                        } else {
                            // Just set it on the container of the home button
                            ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
                        }
                    } else {
                        homeBtn.setOnClickListener(dismissDialogClickListener);
                    }
                }
            }
        }
    }
}
