/*
 * Wraps the first Android account of the C-More sync type and keeps per-user settings in that
 * account's user data through AccountManager. The constructor loads the account and caches its
 * server address, username and numeric ids. Most other methods read or write a single user-data
 * key, so they act on that account and need it to exist. Token handling pairs getNewToken with a
 * stored retry counter, and several methods launch the sync app's authenticator screen or its
 * store page. isConnected caches one network flag that all instances share.
 */
package csir.cmore.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.support.ISO8601;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class AccountHelper {

    private static final String TAG = "AccountHelper";

    /**
     * Values stored under the init sync status key and compared by initSyncStatusEquals.
     */
    public static final String INIT_DATA_SYNCED = "Synced";
    public static final String INIT_DATA_SYNCING = "Syncing";

    /**
     * Network state shared by every instance; null means not yet checked, and only isConnected
     * writes it.
     */
    private static Boolean mConnected = null;

    private static final String KEY_GLOBAL_VAR = "MyGlobalVariable";
    private static final String KEY_TRACKER = "TRACKER";

    private static final String KEY_GLOBAL_CHAT = "MyGlobalChat";

    private static final String KEY_SOS = "SOSMode";
    private static final String KEY_WIDGET_ID = "MyWidgetId";
    private static final String KEY_LAST_USAGE_TIME = "LastUSageTime";
    private static final String KEY_TRACKER_CHANGE_TIMESTAMP = "TRACKERCHANGE";

    private static final String KEY_INIT_SYNC_STATUS = "InitSyncStatus";

    /**
     * Returns the cached state when one exists, so a later network change is seen only once a
     * caller passes testConnection as true.
     */
    public static boolean isConnected(Context context) {
        return isConnected(context,false);
    }

    public static boolean isConnected(Context context,boolean testConnection) {
        if (mConnected == null || testConnection) {
            AccountHelper mAccount = new AccountHelper(context);

            ContentResolver.getSyncAutomatically(mAccount.getAccount(), new IncidentContract().AUTHORITY);
            ContentResolver.getMasterSyncAutomatically();

            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
            }

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Starts false so a null active network reads as offline; otherwise the network's own
            // isConnected decides.
            mConnected = false;
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                mConnected = activeNetwork.isConnected();
            }

        }
        return mConnected;
    }

    private final AccountManager mAccountManager;
    private final Context mContext;

    /**
     * Null when no account of the type exists; the getters then return null or defaults, and the
     * setters receive a null account.
     */
    private Account mAccount;
    private String mUsername;
    private String mBaseUrl;
    private Long mUserId;
    private Long mClientId;

    public AccountHelper(Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(context);
        loadAccount();
    }

    /**
     * Takes the first account when several of the type exist. A missing or non-numeric id makes
     * parseLong throw, which is caught here and leaves the id null, so a null id means unset or
     * unreadable.
     */
    private void loadAccount() {
        Account[] accounts = mAccountManager.getAccountsByType(CmoreConstants.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            this.mAccount = accounts[0];
            this.mBaseUrl = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_SERVER_ADDRESS);
            mUsername = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_USERNAME);
            String userId = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_USER_ID);
            try {
                mUserId = Long.parseLong(userId);
            }
            catch (Exception ex) {
                mUserId = null;
            }
            String clientId = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_USER_CLIENT_ID);
            try {
                mClientId = Long.parseLong(clientId);
            }
            catch (Exception ex) {
                mClientId = null;
            }
        }
    }

    /**
     * False without an account; status must be non-null since equals is called on it.
     */
    public boolean initSyncStatusEquals(String status) {
        return mAccount != null && status.equals(mAccountManager.getUserData(mAccount, KEY_INIT_SYNC_STATUS));
    }

    public void setInitSyncStatus(String status) {
        mAccountManager.setUserData(mAccount, KEY_INIT_SYNC_STATUS, status);
    }

    public boolean isSOSMode() {
        boolean sosMode = false;
        if (mAccount != null) {
            // SOS mode is on only while the stored value is "SOSMode"; off without an account.
            String SOS_STATUS = mAccountManager.getUserData(mAccount, KEY_SOS);
            sosMode = KEY_SOS.equals(SOS_STATUS);
        }
        return sosMode;
    }

    /**
     * A null argument throws on unboxing.
     */
    public void setSOS(Boolean sosMode) {
        // Any stored value other than the on marker, here "off", reads as off.
        mAccountManager.setUserData(mAccount, KEY_SOS, sosMode ? KEY_SOS : "off");


    }

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    public Account getAccount() {
        return mAccount;
    }

    public String getAuthString() {
        // Prefixes "Token " to the value stored under "authtoken", the key that getNewToken
        // refreshes.
        return "Token " + mAccountManager.getUserData(mAccount, "authtoken");
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getUsername() {
        return mUsername;
    }

    public Long getUserId() {
        return mUserId;
    }

    public Long getClientId() {
        return mClientId;
    }

    public String getGlobalVar() {
        return mAccountManager.getUserData(mAccount, KEY_GLOBAL_VAR);

    }

    /**
     * An unset status reads as "off"; setTracker writes the value and its change time together.
     */
    public String getTrackerStatus() {
        String status = mAccountManager.getUserData(mAccount, KEY_TRACKER);
        if (status == null) {
            status = "off";
        }
        return status;
    }

    public String getKeyTrackerChangeTimestamp() {
        return mAccountManager.getUserData(mAccount, KEY_TRACKER_CHANGE_TIMESTAMP);
    }

    public Long getActiveChatServerId() {
        String result = mAccountManager.getUserData(mAccount, KEY_GLOBAL_CHAT);
        // Null or empty gives 0; any other non-numeric text throws NumberFormatException.
        return result == null || TextUtils.isEmpty(result) ? 0l : Long.parseLong(result);
    }

    public String getDomain() {
        String myDomain = null;
        String[] myDomainArr;
        if (mBaseUrl != null) {
            myDomainArr = mBaseUrl.split("/");
            myDomain = myDomainArr[myDomainArr.length - 2];

        }
        return myDomain;
    }

    public String getPortalUrl() {
        String portalUrl = null;
        String host;
        if (mBaseUrl != null) {
            String[] strings = mBaseUrl.split("/");
            host = strings[strings.length - 3];
            portalUrl = "https://" + host + "/za/portal";
        }

        return portalUrl;
    }

    public String[] getShareGroupIds() {
        String ids = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_SHARE_GROUP_IDS);

        // Comma-separated list; null when unset, while an empty stored string gives one empty
        // element.
        return ids != null ? ids.split(",") : null;
    }

    public void setShareGroupIds(String shareGroupIds) {
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_SHARE_GROUP_IDS, shareGroupIds);
    }

    public String[] getShareGroupNames() {
        String names = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_SHARE_GROUP_NAMES);
        return names != null ? names.split(",") : null;
    }

    public void setShareGroupNames(String shareGroupNames) {
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_SHARE_GROUP_NAMES, shareGroupNames);
    }

    public String getActiveShareGroupId() {
        return mAccountManager.getUserData(mAccount, CmoreConstants.KEY_ACTIVE_SHARE_GROUP_ID);
    }

    public void setActiveShareGroupId(String value) {
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_ACTIVE_SHARE_GROUP_ID, value);
    }

    public String getActiveShareGroupName() {
        return mAccountManager.getUserData(mAccount, CmoreConstants.KEY_ACTIVE_SHARE_GROUP_NAME);
    }

    public void setActiveShareGroupName(String name) {
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_ACTIVE_SHARE_GROUP_NAME, name);
    }

    /**
     * Only updates stored data; mUserId keeps its loaded value until the account is reloaded. A
     * null argument throws on unboxing.
     */
    public void setUserId(Long mUserId) {
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_USER_ID, Long.toString(mUserId));
    }

    public int getCsawWidgetId() {
        String widgetId = mAccountManager.getUserData(mAccount, KEY_WIDGET_ID);
        // Null or empty gives 0; non-numeric text throws NumberFormatException.
        return widgetId != null && !TextUtils.isEmpty(widgetId) ? Integer.parseInt(widgetId) : 0;
    }


    /**
     * Returns a new modifiable list, which removeTagNotification edits, or null when nothing is
     * stored; e.g. "a,b" gives [a, b].
     */
    public List<String> getTagNotificationList() {
        List<String> tagList = new ArrayList<>();
        String tags = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_NOTIFICATION_TAGS);
        if (tags != null && !TextUtils.isEmpty(tags)) {
            tagList.addAll(Arrays.asList(tags.split(",")));
        } else {
            tagList = null;
        }
        return tagList;
    }

    public void clearTagNotifications() {
        // Stores an empty string rather than removing the key; getTagNotificationList treats both
        // as no tags.
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_NOTIFICATION_TAGS, "");
    }

    /**
     * Appends without checking for duplicates: with "a" stored, adding "b" gives "a,b" and adding
     * "a" again gives "a,a".
     */
    public void addTagNotification(String tag) {
        String tagNotification = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_NOTIFICATION_TAGS);
        if (tagNotification != null && !TextUtils.isEmpty(tagNotification)) {
            tagNotification += "," + tag;
        } else {
            tagNotification = tag;
        }

        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_NOTIFICATION_TAGS, tagNotification);
    }

    /**
     * Reads, edits and rewrites the whole list; List.remove drops only the first match, so one
     * copy of a duplicated tag stays.
     */
    public void removeTagNotification(String tag) {
        List<String> selectedTags = getTagNotificationList();
        // No tags stored, so there is nothing to remove
        if (selectedTags == null) {
            return;
        }
        if (selectedTags.contains(tag)) {
            selectedTags.remove(tag);
        }

        // Joins back with commas, e.g. [a, b, c] without b writes "a,c"; removing the last tag
        // writes an empty string.
        String tagNotification = "";
        for (String selectedTag : selectedTags) {
            tagNotification += tagNotification.length() == 0 ? selectedTag : "," + selectedTag;
        }

        mAccountManager.setUserData(mAccount,
                CmoreConstants.KEY_NOTIFICATION_TAGS, tagNotification);
    }

    public void setGlobalVar(String value) {
        mAccountManager.setUserData(mAccount, KEY_GLOBAL_VAR, value);
    }

    /**
     * Also records when the change happened, as the current time formatted by
     * ISO8601.fromCalendar, readable through getKeyTrackerChangeTimestamp.
     */
    public void setTracker(String onOrOff) {
        mAccountManager.setUserData(mAccount, KEY_TRACKER, onOrOff);
        setTrackerChangeTimestamp(ISO8601.fromCalendar(Calendar.getInstance()));
    }

    private void setTrackerChangeTimestamp(String value) {
        mAccountManager.setUserData(mAccount, KEY_TRACKER_CHANGE_TIMESTAMP, value);
    }

    public void setActiveChatServerId(Long chatGroupId) {
        // A null id throws on toString.
        mAccountManager.setUserData(mAccount, KEY_GLOBAL_CHAT, chatGroupId.toString());
    }

    public void setCsawWidgetId(int widgetId) {
        // Unlike most setters, skips the write when no account is loaded.
        if (mAccount != null ) {
            mAccountManager.setUserData(mAccount, KEY_WIDGET_ID, String.valueOf(widgetId));
        }
    }

    /**
     * Returns whether the sync app was installed at call time; when it is not, opens its store
     * listing as a side effect and still returns false.
     */
    public boolean isCmoreInstalled() {
        boolean installed = isAppInstalled("csir.cmore.sync");

        if (!installed) {
            try {
                // The market: URI needs a store app to handle it; without one,
                // ActivityNotFoundException falls back to the web listing. NEW_TASK lets a
                // non-activity context start these.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=csir.cmore.sync")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException anfe) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=csir.cmore.sync")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        return installed;
    }

    private boolean isAppInstalled(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which serves as
            // the not-installed signal.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Invalidates the stored token and fetches a fresh one. blockingGetAuthToken blocks, so
     * callers must run this off the main thread; its exceptions propagate and leave the retry
     * counter unchanged.
     */
    public void getNewToken() throws AuthenticatorException, OperationCanceledException, IOException {
        String authToken = mAccountManager.getUserData(mAccount, "authtoken");

        Log.d(TAG, "Old token invalidated. Retrying with new token");

        mAccountManager.invalidateAuthToken(CmoreConstants.AUTHTOKEN_TYPE, authToken);
        // Passing false means no failure notification is shown when the authenticator cannot
        // supply a token.
        authToken = mAccountManager.blockingGetAuthToken(mAccount, CmoreConstants.AUTHTOKEN_TYPE,false);

        if (authToken != null) {
            Log.d(TAG, "New authentication token received");
            mAccountManager.setUserData(mAccount, "authtoken", authToken);

            // Reloads the cached fields, so a server address written by connectNewServer becomes
            // the new base URL.
            loadAccount();


            resetTokenRetryCounter();
        } else {
            // A null token counts as a failed attempt, read back by getTokenRetries.
            incrementTokenRetryCount();
        }
    }

    public int getTokenRetries() {
        int retries;
        try {
            // A missing counter makes parseInt(null) throw NumberFormatException as well, so an
            // unset or corrupt value is reset to "0" and read as 0.
            retries = Integer.parseInt(mAccountManager.getUserData(mAccount, CmoreConstants.KEY_TOKEN_COUNTER));
        }
        catch (NumberFormatException ex) {
            resetTokenRetryCounter();
            retries = 0;
        }
        return retries;
    }

    private void incrementTokenRetryCount() {
        if (mAccount != null) {
            // Read then write: a stored "2" becomes "3". Nothing is written without an account.
            mAccountManager.setUserData(mAccount,
                    CmoreConstants.KEY_TOKEN_COUNTER, "" + (getTokenRetries() + 1));
        }
    }

    public void resetTokenRetryCounter() {
        if (mAccount != null) {
            mAccountManager.setUserData(mAccount, CmoreConstants.KEY_TOKEN_COUNTER, "0");
        }
    }

    /**
     * Opens the sync app's authenticator screen, whose package name equals ACCOUNT_TYPE, prefilled
     * with this account's name and server; needs a loaded account because it reads mAccount.name.
     */
    public void reAuthenticate() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(CmoreConstants.ACCOUNT_TYPE,"csir.cmore.sync.authenticator.AuthenticatorActivity");
        intent.putExtra(CmoreConstants.PARAM_USERNAME, mAccount.name);
        intent.putExtra(CmoreConstants.PARAM_SERVER_ADDRESS, mAccountManager.getUserData(mAccount,CmoreConstants.KEY_SERVER_ADDRESS));
        intent.putExtra(CmoreConstants.PARAM_AUTHTOKEN_TYPE, CmoreConstants.AUTHTOKEN_TYPE);
        mContext.startActivity(intent);
    }

    /**
     * Without an account, starts the authenticator with a blank username and the new server.
     * Otherwise it rewrites the stored server address and requests a new token, which reloads
     * mBaseUrl only when that succeeds.
     */
    public void connectNewServer(String serverUrl) throws AuthenticatorException, OperationCanceledException, IOException {
        if (mAccount == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(CmoreConstants.ACCOUNT_TYPE, "csir.cmore.sync.authenticator.AuthenticatorActivity");
            intent.putExtra(CmoreConstants.PARAM_USERNAME, "");
            intent.putExtra(CmoreConstants.PARAM_SERVER_ADDRESS, serverUrl);
            intent.putExtra(CmoreConstants.PARAM_AUTHTOKEN_TYPE, CmoreConstants.AUTHTOKEN_TYPE);
            mContext.startActivity(intent);
        } else {
            mAccountManager.setUserData(mAccount, CmoreConstants.KEY_SERVER_ADDRESS, serverUrl);
            getNewToken();
        }

    }

    public void createAccount() {
        Intent intent = new Intent(CmoreConstants.AUTHENTICATOR_ACTIVITY);
        // The widget calls this from a broadcast, outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Removal is asynchronous; new Handler() binds the callback to the calling thread's Looper, so
     * that thread needs one. Does nothing without an account.
     */
    public void deleteAccount(AccountManagerCallback<Boolean> callback) {
        Account account = getAccount();
        if (account != null) {
            mAccountManager.removeAccount(account,
                    callback,
                    new Handler());
        }
    }

    public void changeAccount() {
    }

    public void logout() {
    }



    public long getLastUsageTime() {
        long lastUsage = 0;
        try {
            // A missing or unparsable value gives 0.
            lastUsage = Long.parseLong(mAccountManager.getUserData(mAccount, KEY_LAST_USAGE_TIME));
        } catch (NumberFormatException e) {
        }

        return lastUsage;
    }

    public void setLastUsageTime(long timeMs) {
        mAccountManager.setUserData(mAccount, KEY_LAST_USAGE_TIME, Long.toString(timeMs));
    }

    public boolean isDataAccessChangePending() {
        return "true".equals(mAccountManager.getUserData(mAccount, CmoreConstants.KEY_DATA_ACCESS_CHANGE));
    }

    public String getDataAccessChangeMessage() {
        return mAccountManager.getUserData(mAccount, CmoreConstants.KEY_DATA_ACCESS_CHANGE_MESSAGE);
    }

    /**
     * Both values are written in this one call; a null accessChanged throws on unboxing.
     */
    public void setDataAccessChangePending(Boolean accessChanged, String message) {
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_DATA_ACCESS_CHANGE, accessChanged ? "true" : "false");
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_DATA_ACCESS_CHANGE_MESSAGE, message);
    }

    public boolean isSyncAdapterReady(String adapterTag) {
        // The key is "Key" plus the tag, e.g. "Chat" is stored under "KeyChat"; only the text
        // "true" counts as ready.
        return "true".equals(mAccountManager.getUserData(mAccount, "Key" + adapterTag));
    }

    public void setSyncAdapterReady(String adapterTag, Boolean ready) {
        mAccountManager.setUserData(mAccount, "Key" + adapterTag, ready ? "true" : "false");
    }


}
