/*
 * Wraps an OkHttp client for calls to the account's server. Each request passes a connectivity
 * check and a token-retry check, then gets the account's Authorization header. Synchronous
 * requests are serialized on a lock shared by all instances, and each status code is mapped to a
 * string or an exception, with one token refresh and retry on 401. Upload helpers build multipart
 * form bodies and send them through the same path. Login, cached image and media downloads, and
 * remote logging issue their own requests outside that path.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtilities {
    private static final String TAG = "NetworkUtilities";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_UNIQUE_ID = "uniqueId";
    public static final String PARAM_USER_CLIENT = "clientType";
    public static final String PARAM_DISPLAY_NAME = "displayName";
    /**
     * Appended to the base URL passed to authenticate to form the login endpoint.
     */
    public final static String REL_AUTH_URI = "/api/token/login";
    public final static String BAD_PATCH_RESPONSE = "Patched unsuccessfully";
    /**
     * What httpAction returns for a 204 reply, which has no body to return.
     */
    public final static String GOOD_PATCH_RESPONSE = "Patched successfully";
    /**
     * Resize modes passed unchanged as the mode query parameter of getImageUrl and into the cache
     * filename.
     */
    public final static String IMAGE_MODE_MAX = "Max";
    public final static String IMAGE_MODE_PAD = "Pad";
    public final static String IMAGE_MODE_BOXPAD = "BoxPad";
    public final static String IMAGE_MODE_MIN = "Min";
    public final static String IMAGE_MODE_CROP = "Crop";
    public final static String IMAGE_MODE_STRETCH = "Stretch";
    /**
     * Resolved once at class load with a null context; these folders hold downloaded files named
     * by media id.
     */
    public final static String IMAGE_PATH = CmoreConstants.getImageFolder(null);
    public final static String MEDIA_PATH = CmoreConstants.getMediaFolder(null);
    /**
     * Once AccountHelper reports this many token retries, httpAsyncableAction forces
     * re-authentication instead of building the request.
     */
    public final static int MAX_TOKEN_RETRIES = 3;
    /**
     * Static, so synchronous requests and image downloads from every instance, subclasses
     * included, run one at a time.
     */
    protected final static Object httpClientLock = new Object();
    protected final Context mContext;
    protected final AccountHelper mAccountHelper;
    /**
     * Attempt counter shared by all instances. It rises on each prepared request and is cleared
     * after a synchronous call gets any response. After the fourth uncleared attempt it forces a
     * fresh connectivity check and starts again from zero.
     */
    private static int mOfflineCount = 0;
    /**
     * Per-instance client: 10 s to connect, 30 s per read or write.
     */
    private final OkHttpClient httpClient;

    public NetworkUtilities(Context context) {
        mContext = context;
        mAccountHelper = new AccountHelper(context);
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public AccountHelper getAccountHelper() {
        return mAccountHelper;
    }

    /**
     * Prepares a request without sending it, for both the synchronous path and the async variants.
     * The connectivity check and the token-retry guard run before the header is set, so no call is
     * built for an offline device or for an account that must log in again.
     */
    private Call httpAsyncableAction(Request.Builder requestBuilder) throws AuthenticatorException, IOException {
        boolean forceCheck = false;

        ++mOfflineCount;
        if (mOfflineCount > 1) {
            Log.d(TAG, "**Request retry number: " + mOfflineCount);
        }

        // Trace: attempts 1 to 3 use the cached connectivity state. The 4th sets forceCheck and
        // resets the counter to 0, so the 5th counts as 1 again.
        if (mOfflineCount > 3) {
            forceCheck = true;
            mOfflineCount = 0;
        }

        if (!AccountHelper.isConnected(mContext, forceCheck)) {
            throw new IOException("HTTP Request cancelled. Internet Connection not available");
        }

        // With no account this guard is skipped and the request goes out with whatever
        // getAuthString returns.
        if (mAccountHelper.getAccount() != null && mAccountHelper.getTokenRetries() >= MAX_TOKEN_RETRIES) {
            mAccountHelper.reAuthenticate();
            throw new AuthenticatorException("Account invalid. Need to log in first.");
        }

        // header() replaces any earlier Authorization value, which lets httpAction reuse the same
        // builder after fetching a new token.
        requestBuilder.header("Authorization", mAccountHelper.getAuthString());
        Request request = requestBuilder.build();
        return httpClient.newCall(request);
    }

    /**
     * Sends a prepared request and turns its status into a result. 200 or 201 give the body text,
     * 204 gives GOOD_PATCH_RESPONSE, 401 triggers one token refresh and retry, and every other
     * code throws.
     */
    private String httpAction(Request.Builder requestBuilder) throws IOException, AuthenticatorException, OperationCanceledException, NetworkSyncException {
        synchronized (httpClientLock) {
            Call call = httpAsyncableAction(requestBuilder);
            Response response = call.execute();

            // Reaching this line means the server answered, so the offline counter restarts. A
            // request that fails before this line leaves the counter raised.
            mOfflineCount = 0;
            int status = response.code();
            String result;
            Log.d(TAG, "Server returned: " + response.toString());
            switch (status) {
                case 200:
                case 201:
                    result = response.body().string();
                    break;

                case 204:
                    result = GOOD_PATCH_RESPONSE;
                    break;

                // The first body is closed before the retry to release its connection. The retry
                // rebuilds from the same builder, so it repeats the connectivity and retry-count
                // checks and picks up the new token.
                case 401:

                    ////////////////////////////////////////////////////////////
                    //Token expired, fetch new token and retry
                    response.body().close();
                    mAccountHelper.getNewToken();
                    call = httpAsyncableAction(requestBuilder);
                    response = call.execute();

                    status = response.code();
                    Log.d(TAG, "Retry. Server returned: " + response.toString());

                    switch (status) {
                        case 200:
                        case 201:
                            result = response.body().string();
                            break;

                        case 204:
                            result = GOOD_PATCH_RESPONSE;
                            break;

                        // A second 401 in a row ends the attempt, with the server's body as the
                        // message.
                        case 401:
                            Log.e(TAG, "Authentication exception executing HTTP action");
                            throw new AuthenticatorException(response.body().string());

                        // Statuses 400 to 599 become NetworkSyncException with the bare body. Any
                        // other status, such as a redirect or another 2xx, becomes IOException
                        // with the status message.
                        default:
                            if (status >= 400 && status <= 599) {
                                throw new NetworkSyncException(response.body().string());
                            }

                            Log.e(TAG, "Response Body: " + response.body().string());
                            throw new IOException(response.message());

                    }
                    break;

                // Same mapping as the retry branch, but the message starts with the status code.
                // For example, 404 with body Not found gives 404Not found.
                default:
                    if (status >= 400 && status <= 599) {
                        throw new NetworkSyncException(status + response.body().string());
                    }

                    Log.e(TAG, "Response Body: " + response.body().string());
                    throw new IOException(response.message());
            }
            return result;
        }
    }

    public String httpGet(String urlBase) throws IOException, AuthenticatorException, OperationCanceledException, NetworkSyncException {
        Log.v(TAG, "HTTP GET Url: " + urlBase);
        Request.Builder requestBuilder = new Request.Builder().url(urlBase);
        return httpAction(requestBuilder);
    }

    /**
     * Returns an unsent Call. The caller must execute or enqueue it and handle the status itself:
     * there is no lock, no 401 retry and no counter reset.
     */
    public Call httpAsyncableGet(String urlBase) throws IOException, AuthenticatorException, OperationCanceledException, NetworkSyncException {
        Log.v(TAG, "HTTP GET Url: " + urlBase);
        Request.Builder requestBuilder = new Request.Builder().url(urlBase);
        return httpAsyncableAction(requestBuilder);
    }

    /**
     * The body is sent as JSON in UTF-8; postData itself is not checked.
     */
    public String httpPost(String urlBase, String postData) throws IOException, AuthenticatorException, OperationCanceledException, NetworkSyncException {
        Log.v(TAG, "POST Request Url: " + urlBase);
        Log.v(TAG, "POST Request data: " + postData);
        MediaType JSON = MediaType.parse("application/json;charset=utf-8");
        Request.Builder requestBuilder = new Request.Builder().url(urlBase).post(RequestBody.create(JSON, postData));
        return httpAction(requestBuilder);
    }

    /**
     * As with httpAsyncableGet, the caller sends the Call and reads the status.
     */
    public Call httpAsyncablePost(String urlBase, String postData) throws IOException, AuthenticatorException, OperationCanceledException, NetworkSyncException {
        Log.v(TAG, "POST Request Url: " + urlBase);
        Log.v(TAG, "POST Request data: " + postData);
        MediaType JSON = MediaType.parse("application/json;charset=utf-8");
        Request.Builder requestBuilder = new Request.Builder().url(urlBase).post(RequestBody.create(JSON, postData));
        return httpAsyncableAction(requestBuilder);
    }

    public String httpPatch(String urlBase, String patchData) throws IOException, AuthenticatorException, OperationCanceledException, NetworkSyncException {
        Log.v(TAG, "PATCH Request data: " + patchData);
        MediaType JSON = MediaType.parse("application/json;charset=utf-8");
        Request.Builder requestBuilder = new Request.Builder().url(urlBase).patch(RequestBody.create(JSON, patchData));
        return httpAction(requestBuilder);
    }

    public String httpDelete(String urlBase) throws IOException, AuthenticatorException, OperationCanceledException, NetworkSyncException {
        Log.v(TAG, "HTTP DELETE");
        Request.Builder requestBuilder = new Request.Builder().url(urlBase).delete();
        return httpAction(requestBuilder);
    }

    /**
     * Uploads form fields plus an optional image as multipart form data; null field values are
     * sent as empty strings. The image is decoded through BitmapHelper and re-encoded as JPEG at
     * quality 90, so the server gets a JPEG named after the URI's last path segment, whatever the
     * source format.
     */
    public String httpImagePost(String urlBase, Uri picUri, ContentValues messageData) throws IOException, AuthenticatorException, OperationCanceledException, NetworkSyncException {
        MultipartBody.Builder multiBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String key : messageData.keySet()) {
            multiBuilder.addFormDataPart(key, messageData.getAsString(key) == null ? "" : messageData.getAsString(key));
        }
        if (picUri != null) {
            Log.v(TAG, "Image POST: " + picUri.toString());
            String filename = picUri.getLastPathSegment();
            MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap b = BitmapHelper.readBitmap(picUri, 1280);
            // If decoding yields no bitmap, the stream stays empty and a zero-length file part is
            // still attached.
            if (b != null) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            }
            multiBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + filename + "\"",
                    "Content-Transfer-Encoding", "binary"), RequestBody.create(MEDIA_TYPE, baos.toByteArray()));

        }

        RequestBody requestBody = multiBuilder.build();

        Request.Builder requestBuilder = new Request.Builder().url(urlBase).post(requestBody);
        return httpAction(requestBuilder);
    }

    /**
     * Uploads form fields plus an optional file. The MIME type comes from the text after the last
     * dot of the full URI string, with application/octet-stream as the fallback when the lookup
     * fails or finds nothing. Image types are handed to httpImagePost, so they are recompressed
     * rather than sent as they are.
     */
    public String httpMediaPost(String urlBase, Uri mediaUrl, ContentValues messageData) throws IOException, AuthenticatorException, OperationCanceledException, NetworkSyncException {
        MultipartBody.Builder multiBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String key : messageData.keySet()) {
            multiBuilder.addFormDataPart(key, messageData.getAsString(key) == null ? "" : messageData.getAsString(key));
        }
        if (mediaUrl != null) {
            Log.v(TAG, "Media POST: " + mediaUrl.getPath());
            String filename = mediaUrl.toString();
            MediaType MEDIA_TYPE;
            File file = new File(mediaUrl.getPath());
            String mimeType = null;
            try {
                String extension = filename.split("\\.")[filename.split("\\.").length - 1];
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(extension);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }

            MEDIA_TYPE = MediaType.parse(mimeType);

            // The multipart builder filled above is dropped here; httpImagePost rebuilds the
            // fields from messageData.
            if ("image".equals(MEDIA_TYPE.type().toLowerCase())){
                return httpImagePost(urlBase,mediaUrl, messageData);
            }

            Log.d(TAG, "Setting: " + file.getName());
            // Non-image files are streamed from the URI's local path when the request is written,
            // not read into memory first.
            multiBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + file.getName() + "\"",
                    "Content-Transfer-Encoding", "binary"), RequestBody.create(MEDIA_TYPE, file));
        }

        RequestBody requestBody = multiBuilder.build();

        Request.Builder requestBuilder = new Request.Builder().url(urlBase).post(requestBody);
        return httpAction(requestBuilder);
    }


    /**
     * Deletes each entity on the server and returns the local ids that can now be removed. An
     * entry with serverId 0 is reported as deleted without any request. A failed delete is logged
     * and its id left out, so one failure does not stop the rest.
     */
    public List<Long> deleteEntities(List<IdMap> deletes, String mResourceUrl) throws IOException {
        List<Long> deleted = new ArrayList<>();
        for (IdMap map : deletes) {
            try {
                if (map.getServerId() != 0) {
                    httpDelete(mResourceUrl + "/" + map.getServerId());
                }
                deleted.add(map.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deleted;
    }

    /**
     * Logs in with a form post and returns the securityToken from the JSON reply. It returns null
     * when an argument is empty, when the reply has no usable token, or when the server refuses
     * with a code below 500 other than 401. The request goes straight to the client, with no
     * Authorization header, lock or connectivity check.
     */
    public String authenticate(String username, String password, String baseUrl) throws NetworkErrorException {
        String authToken = null;
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(baseUrl)) {
            // Identifies the device from manufacturer, model and serial, joined by spaced
            // underscores.
            String uniqueId = Build.MANUFACTURER.toUpperCase() + " _ " + Build.MODEL + " _ " + Build.SERIAL;
            String deviceName = Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL;

            // Create an HTTP request to get the auth token
            RequestBody formBody = new FormBody.Builder()
                    .add(PARAM_USERNAME, username)
                    .add(PARAM_PASSWORD, password)
                    .add(PARAM_USER_CLIENT, "MobileClient")
                    .add(PARAM_UNIQUE_ID, uniqueId)
                    .build();

            String url = baseUrl + REL_AUTH_URI;
            Log.i(TAG, "Authenticating to: " + url);
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            try {
                Call call = httpClient.newCall(request);
                Response response = call.execute();

                if (response.isSuccessful()) {
                    try {
                        JSONObject jToken = new JSONObject(response.body().string());
                        authToken = jToken.getString("securityToken");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A JSON error leaves authToken null, so it is reported here the same way as
                    // an empty token.
                    if (authToken == null || authToken.length() <= 0) {
                        Log.e(TAG, "Empty securityToken received " + response.toString());
                        authToken = null;
                    } else {
                        Log.v(TAG, "Successful authentication");
                        // A good token clears the retry count that httpAsyncableAction compares
                        // with MAX_TOKEN_RETRIES.
                        mAccountHelper.resetTokenRetryCounter();
                    }
                } else {
                    // Server errors and 401 both throw NetworkErrorException, the first with the
                    // code and the second with the server's body text. Network failures are turned
                    // into the same exception below.
                    if (response.code() >= 500) {
                        Log.e(TAG, "Error authenticating because of server issues " + response.toString());
                        response.body().close();
                        throw new NetworkErrorException(response.code() + " error");
                    } else if (response.code() == 401) {
                        Log.e(TAG, "Error authenticating because of user account issues " + response.toString());
                        throw new NetworkErrorException(response.body().string());
                    }

                    Log.e(TAG, "Error authenticating " + response.toString());
                    response.body().close();
                }
            } catch (final IOException e) {
                Log.e(TAG, "IOException getting authtoken", e);
                throw new NetworkErrorException();
            }
        }

        return authToken;
    }

    /**
     * No size given: the URL has no sizing parameters and the cache file is named by the id alone.
     */
    public String getImageUrl(Long mediaItemId) {
        return getImageUrl(mediaItemId, 0, 0, null);
    }

    /**
     * Width only, in IMAGE_MODE_MAX mode.
     */
    public String getImageUrl(Long mediaItemId, int width) {
        return getImageUrl(mediaItemId, width, 0, IMAGE_MODE_MAX);
    }

    public String getImageUrl(Long mediaItemId, int width, int height, String mode) {
        File file;

        if (mediaItemId == null) {
            return null;
        }

        try {
            String mediaUrl = mAccountHelper.getBaseUrl() + "/Media/" + mediaItemId + "?metadata=false&upscale=false";
            // Sizes above 720 are capped in the query but not in the filename. For id 42, width
            // 1000 and mode Max, the request carries &width=720&mode=Max and the file is cached as
            // 42_width=1000_mode=Max. The mode is added only when a size is given, as in
            // getImageFilename.
            if (width > 0 || height > 0) {
                if (width > 0) {
                    mediaUrl += "&width=" + (width > 720 ? 720 : width);
                }
                if (height > 0) {
                    mediaUrl += "&height=" + (height > 720 ? 720 : height);
                }

                if (mode != null && !mode.equals("")) {
                    mediaUrl += "&mode=" + mode;
                }
            }

            File folder = new File(IMAGE_PATH);
            if (!(folder.exists() || folder.mkdirs())) {
                Log.d(TAG, "Could not create directory: " + IMAGE_PATH);
                return null;
            }

            String filename = getImageFilename(mediaItemId, width, height, mode);
            file = new File(IMAGE_PATH + File.separator + filename);
            // An existing file is returned without contacting the server, so a cached image is
            // never refreshed here.
            if (!file.exists()) {
                Log.d(TAG, "Downloading " + filename + " from " + mediaUrl);
                try {
                    Request request = new Request.Builder()
                            .url(mediaUrl)
                            .addHeader("Authorization", mAccountHelper.getAuthString())
                            .build();
                    Response rResponse;
                    // Shares the lock with httpAction but skips its connectivity check, retry
                    // guard and 401 refresh.
                    synchronized (NetworkUtilities.httpClientLock) {
                        rResponse = httpClient.newCall(request).execute();
                    }

                    if (rResponse == null || rResponse.code() == 404) {
                        return "";
                    }

                    if (!rResponse.isSuccessful()) {
                        throw new IOException("Unexpected code " + rResponse);
                    }

                    saveBody(rResponse, file);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes any partial file, so the next call downloads again instead of
                    // serving a broken copy from the cache.
                    file.delete();
                    return "";
                }
            }
            return "file://" + file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes the response body to file. Both streams are closed, also when the copy fails; the
     * callers then delete the partial file.
     */
    private static void saveBody(Response rResponse, File file) throws IOException {
        InputStream input = rResponse.body().byteStream();
        OutputStream output = null;
        try {
            output = new FileOutputStream(file.getPath());

            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }
            output.flush();
        } finally {
            // closing streams
            try {
                if (output != null) {
                    output.close();
                }
            } finally {
                input.close();
            }
        }
    }

    /**
     * Works like the no-size getImageUrl but for any media. It asks with metadata=true, caches
     * under MEDIA_PATH by id alone, and uses a fresh default client, so the constructor's timeouts
     * and the shared lock do not apply.
     */
    public String getMediaUrl(Long mediaItemId) {
        File file;

        if (mediaItemId == null) {
            return null;
        }

        try {
            String mediaUrl = mAccountHelper.getBaseUrl() + "/Media/" + mediaItemId + "?metadata=true&upscale=false";

            File folder = new File(MEDIA_PATH);
            if (!(folder.exists() || folder.mkdirs())) {
                Log.d(TAG, "Could not create directory: " + MEDIA_PATH);
                return null;
            }

            String filename = getMediaFilename(mediaItemId);
            file = new File(MEDIA_PATH + File.separator + filename);
            if (!file.exists()) {
                Log.d(TAG, "Downloading " + filename + " from " + mediaUrl);
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(mediaUrl)
                            .addHeader("Authorization", mAccountHelper.getAuthString())
                            .build();
                    Response rResponse = client.newCall(request).execute();

                    if (rResponse.code() == 404) {
                        return "";
                    }

                    if (!rResponse.isSuccessful()) {
                        throw new IOException("Unexpected code " + rResponse);
                    }

                    saveBody(rResponse, file);
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                    return "";
                }
            }
            return "file://" + file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getImageFilename(long mediaItemId) {
        return getImageFilename(mediaItemId, 0, 0, null);
    }

    public String getImageFilename(long mediaItemId, int width) {
        return getImageFilename(mediaItemId, width, 0, IMAGE_MODE_MAX);
    }

    /**
     * Builds the cache filename from the same parts as the getImageUrl query, without the 720 cap,
     * so each distinct request gets its own file. A null id throws NullPointerException on
     * unboxing, which is why getImageUrl checks for null first.
     */
    public String getImageFilename(Long mediaItemId, int width, int height, String mode) {
        String name = Long.toString(mediaItemId);
        if (width > 0 || height > 0) {
            if (width > 0) {
                name += "_width=" + width;
            }
            if (height > 0) {
                name += "_height=" + height;
            }

            if (mode != null && !mode.equals("")) {
                name += "_mode=" + mode;
            }
        }

        return name;
    }

    /**
     * Media files are cached by id alone; a null id throws on unboxing.
     */
    public String getMediaFilename(Long mediaItemId) {
        return Long.toString(mediaItemId);
    }

    public static void log(Context context, String message) {
        log(context, message, null);
    }

    /**
     * Posts the message as a JSON body to the account's base URL, asynchronously on a fresh
     * client. The outcome is ignored except that the response body is closed to free the
     * connection. No Authorization header is sent, and the exception argument is not included.
     */
    public static void log(Context context, String message, Exception exception) {
        AccountHelper accountHelper = new AccountHelper(context);

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        String url = "" + accountHelper.getBaseUrl();
        RequestBody body = RequestBody.create(JSON, message);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.body().close();
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
