package csir.cmore.lib.models;

import android.util.Log;

import org.json.JSONObject;

/**
 * One name/value property of this client, such as its app version or device model, sent by
 * ClientActions.updateProperties.
 */
public class ClientProperty {
    private long mUserClientId;
    private String mName;
    private String mValue;

    private final static String TAG = "ClientProperty";

    public ClientProperty(long userClientId, String name, String value) {
        mUserClientId = userClientId;
        mName = name;
        mValue = value;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("clientId", mUserClientId);
            json.put("name", mName);
            json.put("value", mValue);
        } catch (Exception ex) {
            Log.i(TAG, "Error converting to JSONObject" + ex.toString());
        }
        return json;
    }
}
