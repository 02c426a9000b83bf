package csir.cmore.sync.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import csir.cmore.lib.models.DataUsage;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Posts mobile data usage statistics to the server
 */
@TargetApi(23)
public class UsageActions extends NetworkUtilities {

    private static final String TAG = "UsageActions";
    private String mUsageUrl;
    private NetworkStatsManager mNetMan;


    public UsageActions(Context context) {
        super(context);
        mUsageUrl = mAccountHelper.getBaseUrl() + "/api/v2/clients/data_usage";
        mNetMan = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
    }


    public void postDataUsage() throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        try {
            long lastStatsPostMs = mAccountHelper.getLastUsageTime();
            // The query window runs from the last successful post up to now, so each bucket should
            // be sent only once.
            NetworkStats networkStats = getUsage(lastStatsPostMs, System.currentTimeMillis());
            if (networkStats != null) {
                // maxStamp starts at the previous post time, so the saved marker never moves
                // backwards even if every bucket ends earlier.
                long maxStamp = lastStatsPostMs;
                List<DataUsage> allData = new ArrayList<>();
                while (networkStats.hasNextBucket()) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    networkStats.getNextBucket(bucket);
                    DataUsage usage = new DataUsage(mContext, bucket);
                    if (usage.getEndTime() > maxStamp)
                        maxStamp = usage.getEndTime();
                    allData.add(usage);
                }



                // With no buckets nothing is posted and the marker is kept, so the same window is
                // queried again next time.
                if (!allData.isEmpty()) {
                    List<DataUsage> groupedUsage = DataUsage.aggregateStats(allData);
                    JSONArray postData = new JSONArray();
                    for (DataUsage usage:groupedUsage) {
                        postData.put(usage.toJSONObject());
                    }
                    httpPost(mUsageUrl, postData.toString());
                    // The marker advances only after httpPost returns normally. Any exception
                    // skips this line, and the same window is resent on the next run.
                    mAccountHelper.setLastUsageTime(maxStamp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private NetworkStats getUsage(long mStart, long mEnd) {
        NetworkStats networkStats = null;
        try {
            // A RemoteException leaves the result null, and postDataUsage then posts nothing.
            networkStats = mNetMan.queryDetails(ConnectivityManager.TYPE_MOBILE, getSubscriberId(mContext,ConnectivityManager.TYPE_MOBILE), mStart, mEnd);
        } catch (RemoteException e) {
        }
        return networkStats;
    }

    private NetworkStats getUsage(long mStart, long mEnd, int packageUid) {
        NetworkStats networkStats = null;
        try {
            networkStats = mNetMan.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE,getSubscriberId(mContext, ConnectivityManager.TYPE_MOBILE),mStart,mEnd, packageUid);

        } catch (SecurityException e) {
        }
        return networkStats;
    }

    private String getSubscriberId(Context context, int networkType) {
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSubscriberId();
        }
        // Only mobile traffic carries a subscriber id; every other network type gets an empty
        // string.
        return "";
    }

    private static int getPackageUid(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();

        ApplicationInfo applicationInfo;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            Log.d(TAG, packageInfo.packageName);
            applicationInfo = packageInfo.applicationInfo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns -1 when the package is not installed.
            return -1;
        }
        return applicationInfo.uid;
    }

}
