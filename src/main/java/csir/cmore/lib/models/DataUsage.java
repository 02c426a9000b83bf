package csir.cmore.lib.models;

import android.app.usage.NetworkStats;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Mobile data used by one app (uid) over a period, read from a NetworkStats bucket and posted by
 * UsageActions. Times are in milliseconds since the epoch.
 */
public class DataUsage {
    private int mUid;
    private String mPackageName;
    private long mRxBytes;
    private long mTxBytes;
    private long mStartTime;
    private long mEndTime;

    private final static String TAG = "DataUsage";

    public DataUsage(Context context, NetworkStats.Bucket bucket) {
        mUid = bucket.getUid();
        mPackageName = context.getPackageManager().getNameForUid(mUid);
        mRxBytes = bucket.getRxBytes();
        mTxBytes = bucket.getTxBytes();
        mStartTime = bucket.getStartTimeStamp();
        mEndTime = bucket.getEndTimeStamp();
    }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * One entry per uid, in first-seen order: the bytes are summed and the period covers all of
     * that uid's buckets. The first entry of each uid holds the sum.
     */
    public static List<DataUsage> aggregateStats(List<DataUsage> usages) {
        Map<Integer, DataUsage> byUid = new LinkedHashMap<>();
        for (DataUsage usage : usages) {
            DataUsage sum = byUid.get(usage.mUid);
            if (sum == null) {
                byUid.put(usage.mUid, usage);
            } else {
                sum.mRxBytes += usage.mRxBytes;
                sum.mTxBytes += usage.mTxBytes;
                sum.mStartTime = Math.min(sum.mStartTime, usage.mStartTime);
                sum.mEndTime = Math.max(sum.mEndTime, usage.mEndTime);
            }
        }
        return new ArrayList<>(byUid.values());
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", mUid);
            json.put("packageName", mPackageName);
            json.put("rxBytes", mRxBytes);
            json.put("txBytes", mTxBytes);
            json.put("startTime", mStartTime);
            json.put("endTime", mEndTime);
        } catch (Exception ex) {
            Log.i(TAG, "Error converting to JSONObject" + ex.toString());
        }
        return json;
    }
}
