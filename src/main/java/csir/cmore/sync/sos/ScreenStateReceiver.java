/*
 * Turns rapid screen on/off toggling into an SOS alert: each screen broadcast is timed against the
 * one before, and a counter kept on SOSService triggers panic mode once enough quick toggles build
 * up. Panic mode gathers the freshest location it can, posts an SOS event as JSON to the account's
 * server, and shows a notification. If the server accepts the event, a 15-second microphone
 * recording is uploaded as a comment on the returned message. Otherwise the incident is stored
 * locally, tagged, marked for upload, and the recording is kept as a local comment. Network
 * callbacks and the recording timer run off the broadcast thread and share the receiver's recorder
 * and location fields.
 */
package csir.cmore.sync.sos;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import csir.cmore.cbug.CommentData;
import csir.cmore.cbug.IncidentData;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.Comment;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.support.ISO8601;
import csir.cmore.lib.support.LocationHelper;
import csir.cmore.lib.support.NotificationHelper;
import csir.cmore.track.TrackService;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenStateReceiver extends BroadcastReceiver {

    public static final String TAG = "ScreenStateReceiver";
    /**
     * Content type for the SOS event POST body.
     */
    private final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private AccountHelper mAccountHelper;

    /**
     * Number of quick toggles needed: the first event of a burst resets the counter to 0, and each
     * of the next two quick toggles adds one, so three screen events in a row trigger panic mode.
     */
    private final int MAX_COUNT    = 2;
    /**
     * 600,000,000 ns is 0.6 seconds; a screen event counts as repeated only if it arrives less
     * than that after the previous timed event.
     */
    private final long TIME_THRESHOLD = 600000000L; // in nanoseconds
    /**
     * 15 seconds of audio are recorded before the timer stops the recorder.
     */
    private final long RECORD_LENGTH = 15000;  // in milliseconds

    /**
     * Static so the last seen screen state lasts across receiver instances; it starts false, so
     * the receiver treats the screen as off until it sees an event.
     */
    private static boolean screen_state = false;
    /**
     * nanoTime of the last event that reached isRepeative; it is 0 until the first one, so the
     * first delta is the full nanoTime value.
     */
    private static long lastAction;

    /**
     * Kept in a field so the timer task can stop and release it; set to null after release or
     * after a failed start.
     */
    private MediaRecorder mRecorder;
    /**
     * Best location found by panickMode and read by the coordinate getters; it keeps its earlier
     * value when no new fix is found.
     */
    private Location mLocation;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Rebuilt on every broadcast because sendSOS and the upload callbacks read the username,
        // base URL and auth header from it.
        mAccountHelper = new AccountHelper(context);

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // A screen-off counts only when the screen was last seen on. Because &&
            // short-circuits, lastAction is refreshed only when that state check passes, and any
            // other case resets the counter. Example: OFF at t, ON at t+0.4s, OFF at t+0.8s gives
            // counts 0, 1, 2.
            if (screen_state && isRepeative()) {
                SOSService.count++;
            } else {
                SOSService.count = 0;
            }
            screen_state = false;
            Log.i(TAG, "Screen went OFF: " + SOSService.count);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // Mirrors the OFF branch: only an ON that follows an OFF within the threshold adds to
            // the counter.
            if (!screen_state && isRepeative()) {
                SOSService.count++;
            } else {
                SOSService.count = 0;
            }
            Log.i(TAG, "Screen went ON: " + SOSService.count);
            screen_state = true;
        }

        // Reset before panickMode so the next alert needs a fresh burst instead of firing again on
        // the following event.
        if (SOSService.count >= MAX_COUNT) {
            SOSService.count = 0;
            panickMode(context);
        }
    }

    private void panickMode(Context context) {
        Log.i(TAG, "BINGO: SOS! SOS!");

        // Starts location tracking if it is not running; the service's last fix, if it has one, is
        // the fallback location.
        if (!TrackService.isServiceRunning) {
            Intent trackIntent = new Intent(context.getApplicationContext(), TrackService.class);
            context.getApplicationContext().startService(trackIntent);
        }

        if (TrackService.instance != null &&
                TrackService.instance.getLastLocation() != null) {
            mLocation = TrackService.instance.getLastLocation();
        }

        // Last-known fixes from enabled providers can replace the tracking fix only when a
        // location permission is granted; otherwise mLocation stays as set above.
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) { //utility has persmission to access location
            // Get last known recent location
            LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location tmp_location = null;
            List<String> providers = mLocationManager.getProviders(true);
            // Walks the providers from last to first and keeps a provider's fix whenever
            // LocationHelper.isBetterLocation prefers it over the best so far; a kept fix is
            // fetched a second time.
            for (int i = providers.size() - 1; i >= 0; i--) {
                if (LocationHelper.isBetterLocation(mLocationManager.getLastKnownLocation(providers.get(i)), tmp_location ))
                    tmp_location = mLocationManager.getLastKnownLocation(providers.get(i));
            }

            // mLocation is overwritten only when some provider returned a fix.
            if (tmp_location != null) {
                mLocation = tmp_location;
            }
        }

        // sendSOS only enqueues the request, so the notification appears at once, before the
        // server answers.
        sendSOS(context);
        // notify the user that an SOS is being sent
        NotificationHelper.sendSOSNotification(context, "sending SOS event to CMORE");
    }

    /**
     * Returns whether less than TIME_THRESHOLD passed since the previous call, and always stores
     * the current time as the new reference. Example: calls 0.4 s apart give a delta of
     * 400,000,000 ns, which is under 600,000,000, so the result is true.
     */
    private boolean isRepeative() {
        long diff = System.nanoTime() - lastAction;

        Log.i(TAG, "Delta: " + diff);

        lastAction = System.nanoTime();//update, we're only interested in the intervals

        if (diff < TIME_THRESHOLD) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the SOS event JSON and posts it asynchronously; on a network failure or a non-201
     * reply it falls back to a locally stored incident that is marked for upload.
     */
    public void sendSOS(final Context context) {

        JSONObject json = new JSONObject();

        try {
            // A JSON error here is logged, and the partly filled object is still sent.
            json.put("description", "SOS! " + mAccountHelper.getUsername() + " needs assistance.");
            json.put("dateOccurred", ISO8601.fromCalendar(GregorianCalendar.getInstance()));
            // Each coordinate is added only when its getter returned a parseable number; with no
            // location, all four are null and left out.
            if (!TextUtils.isEmpty(getLatitude())) {
                json.put("latitude", getLatitude());
            }
            if (!TextUtils.isEmpty(getLongitude())) {
                json.put("longitude", getLongitude());
            }
            if (!TextUtils.isEmpty(getAltitude())) {
                json.put("altitude", getAltitude());
            }
            if (!TextUtils.isEmpty(getAccuracy())) {
                json.put("accuracy", getAccuracy());
            }
            json.put("uploadType", "Mobile");
        } catch (Exception ex) {
            Log.e(TAG, "Error converting Incident to JSONObject" + ex.toString());
            ex.printStackTrace();
        }

        SOSDataHelper mDataHelper = new SOSDataHelper(context);

        // The event is tagged with the System domain's SOS tag only when that tag has a server id;
        // otherwise no tags key is sent.
        TagDomain tagDomain = TagDomain.findByName(context, "System");
        Tag messageTag = Tag.findTagByName(context, "SOS", tagDomain.getId());

        JSONArray mTags = new JSONArray();
        JSONObject mtJSON = new JSONObject();
        try {
            if (messageTag != null && messageTag.getServerId() != null) {
                mtJSON.put("tagId", messageTag.getServerId().toString());
                JSONArray tValues = new JSONArray();
                mtJSON.put("values", tValues);
                mTags.put(mtJSON);
                json.put("tags",mTags);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = mAccountHelper.getBaseUrl() + "/api/v2/messages/events";

        // Each call builds a new OkHttpClient; enqueue runs the request on OkHttp's threads and
        // delivers the callbacks there.
        RequestBody body = RequestBody.create(JSON, json.toString());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", mAccountHelper.getAuthString())
                .post(body)
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "Error: " + e.getMessage());
                    SOSDataHelper mDateHelper = new SOSDataHelper(context);
                    TagDomain tagDomain = TagDomain.findByName(context, "System");
                    Tag messageTag = Tag.findTagByName(context, "SOS", tagDomain.getId());
                    // The SOS tag is created when it is missing or still has -1 as its id, then
                    // looked up again below to get its local id for linking.
                    if (messageTag == null || messageTag.getId() == null ||
                            messageTag.getId() == -1) {
                        mDateHelper.insertTag("SOS");
                    }
                    Long localIncidentId = mDateHelper.insertIncident("SOS! " + mAccountHelper.getUsername() + " needs assistance.");

                    ContentValues value = new ContentValues();
                    messageTag = Tag.findTagByName(context, "SOS", tagDomain.getId());
                    if (messageTag != null) {
                        if (messageTag.getId() != -1) {
                            mDateHelper.insertMessageTag(messageTag.getId(), localIncidentId);
                        }
                    }

                    // mark incident ready for upload
                    ContentValues values = new ContentValues();
                    // Setting syncStatus to upload marks the local incident for the sync run
                    // started just below.
                    values.put("syncStatus", "upload");
                    IncidentData.update(context.getContentResolver(), localIncidentId, values);
                    // The recording is keyed on the local id, so the audio becomes a local comment
                    // when the 15 s timer ends, after this sync request has already been issued.
                    recordAudio(context, localIncidentId, null);
                    IncidentData.syncNow(context, context.getContentResolver());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG, "Response: " + response.code());
                    // 201 is the only success code; the returned messageId becomes the root
                    // message of the audio comment.
                    if (response.code() == 201) {
                        try {
                            JSONObject jsonObj = new JSONObject(response.body().string());
                            recordAudio(context, null, jsonObj.getLong("messageId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // setSOS(true) is stored only after the server has accepted the event.
                        mAccountHelper.setSOS(true);
                        IncidentData.syncNow(context, context.getContentResolver());
                    } else {
                        // Closing the response frees the connection; the non-201 reply then takes
                        // the same local fallback as a network error.
                        response.close();
                        onFailure(call, new IOException("SOS post returned " + response.code()));
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records microphone audio into the media folder as id.amr, preferring the local id; for
     * example, local id 42 gives 42.amr. Exactly one id is expected to be non-null, and it decides
     * whether the file is stored locally or uploaded.
     */
    private void recordAudio(final Context context, final Long localIncidentId, final Long serverIncidentId) {

        Log.d(TAG, "Recording AUDIO");

        Long id = (localIncidentId != null)?localIncidentId:serverIncidentId;
        final String audioFilename = CmoreConstants.getMediaFolder(context) + File.separator + id + ".amr";
        // Creates the media folder if needed before the recorder opens the file.
        new File(CmoreConstants.getMediaFolder(context)).mkdirs();
        mRecorder = new MediaRecorder();
        // MediaRecorder needs the output format set before the output file and encoder, and all of
        // them before prepare().
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
        mRecorder.setOutputFile(audioFilename);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "Recorder prepare() failed: " + e.getMessage());
            mRecorder.release();
            mRecorder = null;
            return;
        }

        // The Timer runs on its own thread; cancelling it inside the task ends that thread after
        // this single run.
        final Timer mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mTimer.cancel();
                // stop() finishes the file before it is attached, and release() frees the
                // microphone.
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
                Log.d(TAG, "Done Recording Audio");
                //push file to incident upload
                if(localIncidentId != null) {
                    //store Audio as a comment
                    Log.d(TAG, "Storing Audio Locally....");
                    // Local incidents get the audio as a comment with no server id that points at
                    // the file path.
                    CommentData.insert(context.getContentResolver(), "Incident Audio", localIncidentId, null,
                            audioFilename, ISO8601.fromCalendar(Calendar.getInstance()));
                }else{
                    Log.d(TAG, "Sending Audio to Server...");
                    // Otherwise the file is uploaded directly against the server message id.
                    sendMediaComment(context, "SOS Incident Audio", serverIncidentId, audioFilename);
                }
            }
        }, RECORD_LENGTH);
    }

    /**
     * Uploads a media file as a multipart comment on a server message; on a network failure, the
     * file is kept as a local comment of the matching incident.
     */
    private void sendMediaComment(final Context context, String commentDescription, final Long incidentServerID, final String mediaPath){
        // The Comment object only carries the values used to build the form and is not stored.
        Comment newComment = new Comment();
        newComment.setDescription(commentDescription);
        newComment.setPicUrl(mediaPath);
        newComment.setServerRootId(incidentServerID);

        ContentValues values = new ContentValues();
        // rootMessageId links the comment to the server message; incidentServerID must be non-null
        // here because toString is called on it.
        values.put("rootMessageId", newComment.getServerRootId().toString());

        if (newComment.getDescription() != null && !newComment.getDescription().isEmpty()) {
            values.put("description",newComment.getDescription());
        }

        // for new pictures we set the picUrl to be the filename
        Uri mediaUrl = null;
        if (newComment.getPicUrl() != null && !newComment.getPicUrl().isEmpty()) {
            mediaUrl = Uri.parse(newComment.getPicUrl());
        }

        MultipartBody.Builder multiBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // Each entry becomes a plain form field, and null values are sent as empty strings.
        for (String key : values.keySet()) {
            multiBuilder.addFormDataPart(key, values.getAsString(key) == null ? "" : values.getAsString(key));
        }

        if(mediaUrl != null) {
            Log.v(TAG, "Media POST: " + mediaUrl.getPath());
            String filename = mediaUrl.toString();
            String fileType = null;
            File file = new File(mediaUrl.getPath());

            try {
                // The extension is the text after the last dot; for example, ".../42.amr" gives
                // "amr", which MimeTypeMap turns into a MIME type if it has an entry for it.
                String[] ext = filename.split("\\.");
                filename = ext[ext.length - 1];

                MimeTypeMap mime = MimeTypeMap.getSingleton();
                fileType = mime.getMimeTypeFromExtension(filename);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Extensions without an entry fall back to a generic binary type.
            if(fileType == null)
                fileType = "application/octet-stream";

            MediaType MEDIA_TYPE = MediaType.parse(fileType);

            Log.d(TAG, "Setting: " + file.getName());
            // The file part is named file and carries the file's base name, for example 42.amr,
            // along with its raw bytes.
            multiBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + file.getName() + "\"",
                            "Content-Transfer-Encoding", "binary"),
                    RequestBody.create(MEDIA_TYPE, file));
        }

        RequestBody body = multiBuilder.build();

        String url = mAccountHelper.getBaseUrl() + "/api/comment";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", mAccountHelper.getAuthString())
                .post(body)
                .build();

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "Error: " + e.getMessage());

                    IncidentProcessor incidentProcessor = new IncidentProcessor(context);
                    // Finds the local incident by its server id; when one is found, the audio is
                    // stored as a comment carrying both ids.
                    Incident incident = incidentProcessor.findByServerId(incidentServerID);

                    if (incident != null) {
                        // keep the audio as a local comment of the incident
                        CommentData.insert(context.getContentResolver(), "Incident Audio", incident.getId(), incidentServerID,
                                mediaPath, ISO8601.fromCalendar(Calendar.getInstance()));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG, "Response: " + response.code());
                    // Reading the body consumes it; it is only logged.
                    Log.d(TAG, "Body: " + response.body().string());

                    // A 201 marks the SOS as sent and starts a sync; other codes are only logged.
                    if (response.code() == 201) {
                        mAccountHelper.setSOS(true);
                        IncidentData.syncNow(context, context.getContentResolver());
                    }
                }
            });
        }catch(Exception ex){

            ex.printStackTrace();
        }


    }

    /**
     * Returns the latitude as text, or null when there is no location: nothing is appended, the
     * parse fails, and null is returned.
     */
    private String getLatitude() {
        String temp = "";

        if (mLocation != null) {
            temp += mLocation.getLatitude();
        }

        if (!isNumeric(temp)) {
            temp = null;
        }

        return temp;
    }

    /**
     * Same pattern as getLatitude, for longitude.
     */
    private String getLongitude() {
        String temp = "";

        if (mLocation != null) {
            temp += mLocation.getLongitude();
        }

        if (!isNumeric(temp)) {
            temp = null;
        }

        return temp;
    }

    /**
     * Same pattern as getLatitude, for altitude in the units Location reports.
     */
    private String getAltitude() {
        String temp = "";

        if (mLocation != null) {
            temp += mLocation.getAltitude();
        }

        if (!isNumeric(temp)) {
            temp = null;
        }

        return temp;
    }

    /**
     * Same pattern as getLatitude, using the location's float accuracy.
     */
    private String getAccuracy() {
        String temp = "";

        if (mLocation != null) {
            temp += mLocation.getAccuracy();
        }

        if (!isNumeric(temp)) {
            temp = null;
        }

        return temp;
    }


    /**
     * True when Double.parseDouble accepts the string; a NumberFormatException gives false.
     */
    private static boolean isNumeric(String str) {
        boolean ret = true;
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns true as soon as one of the tag's fields has exactly the given name, and false for a
     * tag with no matching or no fields.
     */
    private boolean isFieldInTag(Context context, Tag tag, String value) {
        List<TagField> tagFields = tag.getTagFields(context);

        for (TagField tagField : tagFields) {
            if (tagField.getName().equals(value)) {
                return true;
            }
        }

        return false;
    }
}
