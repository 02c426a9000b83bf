/*
 * Asks the server about geo users. It finds clients near the device that reported a location in
 * the last day, looks up a single client by id, and reads the signed-in user's id and current
 * gallery id from the myUser endpoint. getLatest depends on a last known GPS fix: without
 * permission or a fix it sends no request and returns an empty list. The single-value getters
 * print any failure and return null or 0.
 */
package csir.cmore.lib.network;

import android.Manifest;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.models.GeoUser;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoUserActions extends NetworkUtilities {

    private static final String TAG = "GeoUserActions";

    /**
     * This one endpoint serves both the area search in getLatest and the single-client lookup,
     * both sent by POST.
     */
    private String mCmoreClientUrl = mAccountHelper.getBaseUrl() + "/api/v2/clients/with_last_location";

    public GeoUserActions(Context context) {
        super(context);
    }

    public List<GeoUser> getLatest() throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        final ArrayList<GeoUser> newGeoUsers = new ArrayList<>();

        LocationManager locationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location gps = null;
        try {
            // From API 23 the last GPS location is read only when ACCESS_FINE_LOCATION has been
            // granted at runtime. Earlier versions grant it at install time, so it is read
            // directly. Exceptions leave gps null.
            if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                gps = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        if (gps != null) {
            JSONObject params = new JSONObject();

            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.add(Calendar.DATE, -1);
            // fromDate is the current time minus one calendar day, formatted in the device's
            // default time zone as yyyy-MM-dd'T'HH:mm:ss with no zone suffix.
            String yesterday = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(c.getTime());
            params.put("fromDate", yesterday);
            params.put("maxAccuracy", 20);
            JSONObject boundingBox = new JSONObject();
            // The box reaches 0.1 degree on each side of the fix. A latitude of -25.7 gives N
            // -25.6 and S -25.8, and longitude works the same way for E and W.
            boundingBox.put("N", gps.getLatitude() + 0.1);
            boundingBox.put("S", gps.getLatitude() - 0.1);
            boundingBox.put("E", gps.getLongitude() + 0.1);
            boundingBox.put("W", gps.getLongitude() - 0.1);
            params.put("boundingBox", boundingBox);

            String response = httpPost(mCmoreClientUrl, params.toString());
            if (!response.isEmpty()) {
                JSONArray serverClients = new JSONArray(response);
                for (int i = 0; i < serverClients.length(); i++) {
                    GeoUser geoUser = new GeoUser();
                    geoUser.loadJson(serverClients.getJSONObject(i));
                    // Entries that load without a server id are dropped.
                    if (geoUser.getServerId() != null) {
                        newGeoUsers.add(geoUser);
                    }
                }
            }
        }

        return newGeoUsers;
    }

    public GeoUser getCmoreClient(Long clientId) {
        GeoUser client = null;
        try {
            // The body lists the single requested id, and only the first element of the reply
            // array is loaded. Any exception gives null.
            String response = httpPost(mCmoreClientUrl, "{clientIds: [" + clientId + "]}");
            if (!response.isEmpty()) {
                JSONArray serverClients = new JSONArray(response);
                client = new GeoUser();
                client.loadJson(serverClients.getJSONObject(0));
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return client;
    }

    /**
     * Reads "id" from the myUser response. It returns 0 when the response is empty or when any
     * exception is caught.
     */
    public Long getUserId() {
        String url = mAccountHelper.getBaseUrl() + "/api/geoUser/myUser";

        try {
            String response = httpGet(url);
            if (!response.isEmpty()) {
                JSONObject geoUser = new JSONObject(response);
                return geoUser.getLong("id");
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return 0l;
    }

    /**
     * Reads "currentGalleryId" from the same endpoint. The 0 returned on an empty response or an
     * exception makes getGallery fall back to its top-20 query.
     */
    public Long getGalleryId() {
        String url = mAccountHelper.getBaseUrl() + "/api/geoUser/myUser";
        try {
            String response = httpGet(url);
            if (!response.isEmpty()) {
                JSONObject geoUser = new JSONObject(response);
                return geoUser.getLong("currentGalleryId");
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return 0l;
    }
}
