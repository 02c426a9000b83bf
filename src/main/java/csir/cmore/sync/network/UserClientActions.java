package csir.cmore.sync.network;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.ClientProperty;
import csir.cmore.lib.network.ClientActions;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.network.ServiceActions;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.GeoUserContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.InterestContract;
import csir.cmore.sync.authenticator.AccountUser;
import csir.cmore.sync.support.PhotoFileService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Performs additional JSON commands that are related to user clients. Examples are updating a user, updating users
 * clients and updating shared groups
 */
public class UserClientActions extends NetworkUtilities {

    private static final String TAG = "ClientActions";
    private static final IncidentContract INCIDENT_CONTRACT =
            new IncidentContract();
    private static final InterestContract INTEREST_CONTRACT =
            new InterestContract();
    private static final GeoUserContract GEO_USER_CONTRACT =
            new GeoUserContract();
    private static final ChatContract CHAT_CONTRACT =
            new ChatContract();
    private String mClientUrl;
    private String mUserUrl;

    public UserClientActions(Context context) {
        super(context);
        mUserUrl = mAccountHelper.getBaseUrl() + "/api/GeoUser";
        mClientUrl = mAccountHelper.getBaseUrl() + "/api/MobileClient";
    }

    public void updateUserAsync() {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                updateUser();
                return null;
            }
        }.execute();

    }

    public void updateUser() {
        String url = mUserUrl + "/myUser";
        try {
            String response = httpGet(url);
            if (response == null || response.isEmpty()) {
                return; //Don't waste time if we can't find a user id
            }
            JSONObject jUser = new JSONObject(response);
            AccountUser aUser = AccountUser.valueOf(jUser);
            if (aUser != null) {
                mAccountHelper.getAccountManager().setUserData(mAccountHelper.getAccount(),
                        "userId", Long.toString(aUser.getUserId()));
                mAccountHelper.getAccountManager().setUserData(mAccountHelper.getAccount(),
                        "firstName", aUser.getFirstName());
                mAccountHelper.getAccountManager().setUserData(mAccountHelper.getAccount(),
                        "lastName", aUser.getLastName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateShareGroupsAsync() {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                updateShareGroups();
                return null;
            }
        }.execute();

    }


    /**
     * Retrieves the list of ShareGroups available for each user.
     */
    public void updateShareGroups() {
        String url = mUserUrl + "/myUser";
        String shareGroupIds = "", shareGroupNames = "", activeShareGroupName = null, activeShareGroupId = null;
        String firstShareGroupId = null, firstShareGroupName = null;
        // Only groups whose subtype is not 'Context' are returned, sorted by title. That sort
        // order decides which group becomes active below.
        url = mAccountHelper.getBaseUrl() + "/api/shareGroup?" +
                "$orderby=title&$filter=groupSubType%20ne%20'Context'";
        try {
            String response = httpGet(url);
            if (response == null || response.isEmpty()) {
                return;
            }
            //Parse the result
            JSONArray objects = new JSONArray(response);
            for (int i = 0; i < objects.length(); i++) {
                JSONObject object = objects.getJSONObject(i);
                String id = object.getString("id");
                String title = object.getString("title");
                // Ids and titles are joined with commas in the same order, so positions match. For
                // example, groups (7, "Alpha") and (9, "Private") give "7,9" and "Alpha,Private".
                shareGroupIds += (i == 0 ? "" : ",") + id;
                shareGroupNames += (i == 0 ? "" : ",") + title;
                if (i == 0) {
                    //Fallback if no non-private group is present
                    firstShareGroupId = id;
                    firstShareGroupName = title;
                }
                // The active group is the first one in title order whose title is not exactly
                // "Private".
                if (activeShareGroupId == null && !"Private".equals(title)) {
                    //Just set the active group to the first non private group
                    activeShareGroupId = id;
                    activeShareGroupName = title;
                }
            }
            // If every group is "Private", the first group is used. An empty array leaves both
            // active values null, and the id and name lists are stored as empty strings.
            if (activeShareGroupId == null && firstShareGroupId != null) {
                activeShareGroupId = firstShareGroupId;
                activeShareGroupName = firstShareGroupName;
            }
            mAccountHelper.setShareGroupIds(shareGroupIds);
            mAccountHelper.setShareGroupNames(shareGroupNames);
            mAccountHelper.setActiveShareGroupName(activeShareGroupName);
            mAccountHelper.setActiveShareGroupId(activeShareGroupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateUserClientAsync() {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                // Waits two seconds before reading the registration id and posting.
                SystemClock.sleep(2000);
                updateUserClient();
                return null;
            }
        }.execute();

    }

    public void updateUserClient() {
        // This may return "" while a background registration starts. In that case nothing is
        // posted here, and the background task posts the new id itself once it arrives.
        String gcmRegId = GcmHelper.getGcmRegId(mContext);
        if (!gcmRegId.isEmpty()) {
            updateUserClient(gcmRegId);
        }

    }

    public void updateUserClient(String gcmRegId) {
        try {
            // With no account there is nothing to register. A SecurityException from reading the
            // accounts also aborts the update.
            if (mAccountHelper == null || mAccountHelper.getAccountManager() == null)
                return;
            if (mAccountHelper.getAccountManager().getAccounts().length == 0)
                return;
        } catch (SecurityException se) {
            se.printStackTrace();
            return;
        }
        long userClientId = 0;
        String ucId = mAccountHelper.getAccountManager().getUserData(
                mAccountHelper.getAccount() , "userClientId");
        // A missing or empty stored id leaves userClientId at 0, which never equals a parsed
        // server id of other than 0.
        if (ucId != null && !ucId.isEmpty())
            userClientId = Long.parseLong(ucId);
        boolean syncIncidents = ContentResolver.getSyncAutomatically(mAccountHelper.getAccount(),INCIDENT_CONTRACT.AUTHORITY);
        boolean syncBlueForces = ContentResolver.getSyncAutomatically(mAccountHelper.getAccount(),GEO_USER_CONTRACT.AUTHORITY);
        boolean syncInterests = ContentResolver.getSyncAutomatically(mAccountHelper.getAccount(),INTEREST_CONTRACT.AUTHORITY);
        boolean syncChats = ContentResolver.getSyncAutomatically(mAccountHelper.getAccount(),CHAT_CONTRACT.AUTHORITY);
        try {
            JSONObject postData = new JSONObject();
            postData.put("gcmRegId", gcmRegId);
            postData.put("syncIncidents", syncIncidents);
            postData.put("syncBlueForces", syncBlueForces);
            postData.put("syncInterests", syncInterests);
            postData.put("syncChats", syncChats);
            postData.put("battery", getBatteryLevel());
            String response = httpPost(mClientUrl, postData.toString());
            if (response != null && !response.isEmpty()) {
                // The response body must be the numeric client id. Any other text throws here, and
                // the catch below skips saving the id and starting services.
                long newId = Long.parseLong(response);
                Log.d(TAG, "Updated syncIncidents to " + syncIncidents + ", syncBlueForces to " + syncBlueForces + " and syncInterests to " + syncInterests + " and syncChats to " + syncChats + " for userClientId: " + Long.toString(newId));
                ServiceActions sa = new ServiceActions(mContext);
                /* If new, start required services */
                if (userClientId != newId) {
                    userClientId = newId;
                    Log.d(TAG, "First-time registration. Saving userClientId: " + newId);
                    mAccountHelper.getAccountManager().setUserData(mAccountHelper.getAccount(),
                            "userClientId", Long.toString(newId));
                    sa.createClientServices();
                    sa.updateClientServiceAsync(CmoreConstants.ClientServiceType.Tracking.name(), "Available");

                    //Start the photo service
                    mContext.startService(new Intent(mContext, PhotoFileService.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Properties are sent only when a client id is known, either from earlier storage or from
        // this response.
        if (userClientId != 0) {
            //Send the Client properties
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo("csir.cmore.sync", 0);
                ClientActions netUtil = new ClientActions(mContext);
                // The array size must match the ten slots filled below, indices 0 to 9. An
                // unfilled slot would be passed as null.
                ClientProperty[] props = new ClientProperty[10];
                props[0] = new ClientProperty(userClientId, "App.sync", pInfo.versionName);
                props[1] = new ClientProperty(userClientId,"Android API", Integer.toString(Build.VERSION.SDK_INT));
                props[2] = new ClientProperty(userClientId,"Android", Build.VERSION.RELEASE);
                props[3] = new ClientProperty(userClientId,"Manufacturer", Build.MANUFACTURER);
                props[4] = new ClientProperty(userClientId,"Model", Build.MODEL);
                props[5] = new ClientProperty(userClientId,"Serial", Build.SERIAL);
                props[6] = new ClientProperty(userClientId,"Build", Build.DISPLAY);
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                props[7] = new ClientProperty(userClientId,"IMEI", tm.getDeviceId());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // "0" maps to High and "2" maps to Low. Any other value, including the default
                // "1", reports Optimised.
                String accuracy = prefs.getString("prefAccuracy","1");
                String accuracyString = "Optimised";
                if (accuracy.equals("0")) accuracyString = "High";
                if (accuracy.equals("2")) accuracyString = "Low";
                props[8] = new ClientProperty(userClientId, "Tracking", accuracyString);
                props[9] = new ClientProperty(userClientId,"ShareGroup", mAccountHelper.getActiveShareGroupName());
                netUtil.updateProperties(props);
            } catch (Exception e) {
                e.printStackTrace(); //Don't re-throw since this is not essential
            }
        }
    }


    private float getBatteryLevel() {
        ClientActions clientActions = new ClientActions(mContext);
        return clientActions.getBatteryLevel();
    }



}
