package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import csir.cmore.lib.models.ClientProperty;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;

import org.json.JSONArray;

/**
 * Network actions for this client itself: its battery level and its device properties.
 */
public class ClientActions extends NetworkUtilities {
    private static final String TAG = "ClientActions";
    private String mPropertiesUrl = mAccountHelper.getBaseUrl() + "/api/v2/clients/properties";

    public ClientActions(Context context) {
        super(context);
    }

    /**
     * Battery charge in percent from the sticky ACTION_BATTERY_CHANGED broadcast, or -1 when
     * there is none.
     */
    public float getBatteryLevel() {
        Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level * 100 / (float) scale;
    }

    /**
     * Posts all the properties as one JSON array.
     */
    public void updateProperties(ClientProperty[] properties) throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException {
        JSONArray postData = new JSONArray();
        for (ClientProperty property : properties) {
            postData.put(property.toJSONObject());
        }
        httpPost(mPropertiesUrl, postData.toString());
    }
}
