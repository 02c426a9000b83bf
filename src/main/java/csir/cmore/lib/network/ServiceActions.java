package csir.cmore.lib.network;

import android.content.Context;
import android.os.AsyncTask;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network actions for the services this client offers (CmoreConstants.ClientServiceType) and
 * their status, "Available" or "Disabled".
 */
public class ServiceActions extends NetworkUtilities {
    private static final String TAG = "ServiceActions";
    private String mServicesUrl = mAccountHelper.getBaseUrl() + "/api/v2/clients/services";

    public ServiceActions(Context context) {
        super(context);
    }

    /**
     * Registers every service type for this client in one request. Errors are logged only.
     */
    public void createClientServices() {
        try {
            JSONArray postData = new JSONArray();
            for (CmoreConstants.ClientServiceType type : CmoreConstants.ClientServiceType.values()) {
                JSONObject service = new JSONObject();
                service.put("clientId", getClientId());
                service.put("serviceType", type.name());
                postData.put(service);
            }
            httpPost(mServicesUrl, postData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateClientServiceAsync(final String serviceType, final String status) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                try {
                    JSONObject patchData = new JSONObject();
                    patchData.put("clientId", getClientId());
                    patchData.put("serviceType", serviceType);
                    patchData.put("status", status);
                    httpPatch(mServicesUrl, patchData.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Read afresh, because UserClientActions stores a new client id after constructing this.
     */
    private Long getClientId() {
        return new AccountHelper(mContext).getClientId();
    }
}
