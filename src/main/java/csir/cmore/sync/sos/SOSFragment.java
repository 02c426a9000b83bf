/*
 * Shows live position and compass readings and lets the user switch an SOS state on or off. The
 * Compass fills the text views, and the getters read them back, normalise the text and return null
 * for anything non-numeric. Sending runs from the button through a confirm dialog to sendSOS,
 * which posts JSON asynchronously with OkHttp. Success sets the SOS flag in AccountHelper and
 * updates the button on the UI thread. A failure or error status stores the incident locally with
 * a "Shot" tag and requests a sync, while discarding only clears the flag locally.
 */
package csir.cmore.sync.sos;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import csir.cmore.cbug.IncidentData;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.support.ISO8601;
import csir.cmore.shot.Compass;
import csir.cmore.shot.DataHelper;
import csir.cmore.sync.R;
import csir.cmore.sync.support.PendingSupportDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides user interface to send an SOS and view GPS information like lat, lng, alt and acc
 */
public class SOSFragment extends Fragment
{
    public static final String TAG = "SOSFragment";

    private ImageView mImageView = null;

    // Lat, Lng, Alt, Accuracy and Bearing Views
    private TextView mLatView = null;
    private TextView mLngView = null;
    private TextView mAltView = null;
    private TextView mAccView = null;
    private TextView mBearingView = null;

    private Context mContext;
    private Button mSOSButton;
    private AccountHelper mAccountHelper;
    /**
     * One wait dialog is reused for every send; it is shown before the request and dismissed in
     * the callbacks.
     */
    private PendingSupportDialog wait = new PendingSupportDialog();

    private RelativeLayout mManualBearing = null;
    private RelativeLayout mAutoBearing = null;

    /**
     * Built once on the first onResume with the views bound at that time, then started and stopped
     * with the lifecycle.
     */
    private Compass mCompass = null;


    public static SOSFragment newInstance() {
        return new SOSFragment();
    }

    public SOSFragment() {}

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Replaced by the host activity in onActivityCreated.
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sos, container, false);

        mImageView = (ImageView) rootView.findViewById(R.id.imageCompass);
        mLatView = (TextView) rootView.findViewById(R.id.textLatitude);
        mLngView = (TextView) rootView.findViewById(R.id.textLongitude);
        mAltView = (TextView) rootView.findViewById(R.id.textAltitude);
        mAccView = (TextView) rootView.findViewById(R.id.textAccuracy);
        mBearingView = (TextView) rootView.findViewById(R.id.textBearing);

        mManualBearing = (RelativeLayout) rootView.findViewById(R.id.manual_compass);
        mAutoBearing = (RelativeLayout) rootView.findViewById(R.id.auto_compass);

        mSOSButton = (Button) rootView.findViewById(R.id.sos_button);
        mSOSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSOSDialog();
            }
        });

        // The button mode is restored from the stored SOS flag each time the view is created. This
        // must follow the mSOSButton lookup because setSOSButtonMode uses it.
        mAccountHelper = new AccountHelper(mContext);
        setSOSButtonMode(mAccountHelper.isSOSMode());

        return rootView;
    }

    /**
     * Asks to discard the SOS while SOS mode is on, and to send one while it is off.
     */
    public void showSOSDialog() {
        // The text is chosen from the flag when the dialog opens, and the Yes handler reads the
        // flag again when clicked.
        String sosTitle = "Send SOS";
        String sosMessage = "Send an SOS from this device";
        if (mAccountHelper.isSOSMode()){
            sosTitle = "Discard SOS";
            sosMessage = "Cancel the SOS sent on this device";
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        // set title
        alertDialogBuilder.setTitle(sosTitle);

        // set dialog message
        alertDialogBuilder
                .setMessage(sosMessage).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With SOS mode on the SOS is discarded; otherwise the wait dialog is
                        // shown first, so the answer that dismisses it cannot come before it.
                        if (mAccountHelper.isSOSMode()) {
                            mAccountHelper.setSOS(false);
                            setSOSButtonMode(false);
                        }
                        else {
                            wait.show(getFragmentManager(), "SOS");
                            sendSOS();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Because the dialog is not cancelable, back and outside touches do not
                        // close it; only these buttons do.
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Touches views, so it must run on the UI thread. The network callback posts it through
     * runOnUiThread for that reason.
     */
    public void setSOSButtonMode(boolean mode) {
        if (mode) {
            mSOSButton.setBackgroundResource(R.drawable.sos_on_button_style);
            mSOSButton.setText("SOS Sent");
        }
        else {
            mSOSButton.setBackgroundResource(R.drawable.sos_off_button_style);
            mSOSButton.setText("SEND SOS");
        }
    }

    /**
     * Posts one SOS event as JSON with a description, the current time, any readable position
     * fields and one "Shot" tag entry. On network failure the incident is stored locally and a
     * sync requested. An error status is handled the same way. On a successful response the SOS
     * flag is set.
     */
    public void sendSOS() {

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty("SOS! Need Assistance")) {
                json.put("description", "SOS! Need Assistance");
            }
            // The time is sent as an ISO 8601 string built from the current calendar.
            json.put("dateOccurred",
                    ISO8601.fromCalendar(GregorianCalendar
                            .getInstance()));
            // A getter returns null for non-numeric text and TextUtils.isEmpty(null) is true, so
            // such fields are left out of the JSON rather than sent as null. Each getter reads its
            // view again on the second call.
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

        DataHelper dataHelper = new DataHelper(mContext);

        // The "Shot" tag is looked up by name inside the "Environmental Protection" domain.
        TagDomain tagDomain = TagDomain.findByName(mContext, "Environmental Protection");
        Tag tag = Tag.findTagByName(mContext, "Shot", tagDomain.getId());

        JSONArray mTags = new JSONArray();
        JSONObject mtJSON = new JSONObject();
        try {
            // Throwing here sends a missing or unsynced tag to the catch below, so the request
            // still goes out, just without "tags".
            if (tag == null || tag.getServerId() == null) {
                throw new JSONException("Shot tag has no server id");
            }
            mtJSON.put("tagId", tag.getServerId().toString());
            JSONArray tValues = new JSONArray();
            // Each field gets one entry with its server field id, and only "Reported By" also gets
            // a value (the username). Four fields therefore give four entries, one of them with a
            // value.
            for (TagField tagField : tag.getTagFields(mContext)) {
                JSONObject tvJSON = new JSONObject();
                tvJSON.put("fieldId", tagField.getServerId());
                switch (tagField.getName()) {
                    case "Reported By":
                        tvJSON.put("value", dataHelper.getUsername());
                        break;
                }
                tValues.put(tvJSON);
            }
            mtJSON.put("values", tValues);
            mTags.put(mtJSON);
            json.put("tags", mTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The endpoint is relative to the account's base URL, and the Authorization header comes
        // from the same account.
        String url = mAccountHelper.getBaseUrl() + "/api/v2/messages/events";
        RequestBody body = RequestBody.create(JSON, json.toString());
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", mAccountHelper.getAuthString())
                .post(body)
                .build();
        try {
            // enqueue returns at once and runs both callbacks on an OkHttp background thread, not
            // the UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    Log.d(TAG, "Error: " + e.getMessage());
                    // Dismissed first, so the wait dialog closes before the local storage work
                    // starts.
                    wait.dismiss();

                    // create tag and its fields locally
                    DataHelper dataHelper = new DataHelper(mContext);

                    TagDomain tagDomain = TagDomain.findByName(mContext, "Environmental Protection");

                    Tag tag = Tag.findTagByName(mContext, "Shot", tagDomain.getId());

                    Long tagId;
                    // With no local "Shot" tag (null, or id null or -1) it is created with all four
                    // fields. Otherwise only the fields missing by name are added.
                    if (tag == null || tag.getId() == null || tag.getId() == -1) {
                        // The new tag's id comes from its insert URI, and the four fields are
                        // attached to it.
                        tagId = dataHelper.insertTag("Shot");

                        dataHelper.insertTagField(tagId, "Bearing (degrees)", CmoreConstants.TagFieldDataType.Number);
                        dataHelper.insertTagField(tagId, "How many shots", CmoreConstants.TagFieldDataType.Number);
                        dataHelper.insertTagField(tagId, "Distance (km)", CmoreConstants.TagFieldDataType.Number);
                        dataHelper.insertTagField(tagId, "Reported By", CmoreConstants.TagFieldDataType.String);
                    }
                    else {
                        if (!isFieldInTag(tag, "Bearing (degrees)")) {
                            dataHelper.insertTagField(tag.getId(), "Bearing (degrees)", CmoreConstants.TagFieldDataType.Number);
                        }

                        if (!isFieldInTag(tag, "How many shots")) {
                            dataHelper.insertTagField(tag.getId(), "How many shots", CmoreConstants.TagFieldDataType.Number);
                        }

                        if (!isFieldInTag(tag, "Distance (km)")) {
                            dataHelper.insertTagField(tag.getId(), "Distance (km)", CmoreConstants.TagFieldDataType.Number);
                        }

                        if (!isFieldInTag(tag, "Reported By")) {
                            dataHelper.insertTagField(tag.getId(), "Reported By", CmoreConstants.TagFieldDataType.String);
                        }
                    }

                    // create incident
                    Long incidentId;
                    // The username is built into the text, so user "jo" gives "SOS! jo needs
                    // assistance."
                    incidentId = dataHelper.insertIncident("SOS! " + mAccountHelper.getUsername() + " needs assistance.");
                    ContentValues values = new ContentValues();

                    // create message tag
                    Long messageTagId;
                    // Read again after the inserts above, so a newly created tag and its fields
                    // are found with their local ids.
                    tag = Tag.findTagByName(mContext, "Shot", tagDomain.getId());
                    if (tag != null && tag.getId() != -1) {
                        // The incident id is passed as the messageId, linking the incident to the
                        // tag.
                        messageTagId = dataHelper.insertMessageTag(tag.getId(), incidentId);

                        // create tag values
                        for (TagField tagField : tag.getTagFields(mContext)) {

                            values = new ContentValues();
                            values.put("tagFieldId", tagField.getId());
                            values.put("messageTagId", messageTagId);

                            // Only "Reported By" gets a tag value row, holding the username; other
                            // fields get none.
                            switch (tagField.getName()) {
                                case "Reported By":
                                    values.put("value", dataHelper.getUsername());
                                    dataHelper.insertTagValue(values);
                                    break;
                            }
                        }
                    }

                    // Marks the locally stored incident for upload, with the time of the failure
                    // and the position that the screen reads then, and requests a sync so it can
                    // be sent later.
                    values = new ContentValues();
                    // Formatted with BaseCmoreEntity.DATE_FORMAT, using SimpleDateFormat's default
                    // locale and time zone.
                    values.put("timestamp", new SimpleDateFormat(BaseCmoreEntity.DATE_FORMAT).format(new Date()));
                    // A non-numeric reading is stored as null here.
                    values.put("latitude", getLatitude());
                    values.put("longitude", getLongitude());
                    values.put("altitude", getAltitude());
                    values.put("accuracy", getAccuracy());
                    dataHelper.updateIncident(incidentId, values);
                    IncidentData.syncNow(mContext, mContext.getContentResolver());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    wait.dismiss();

                    Log.d(TAG, "Response: " + response.code());
                    // string() reads the whole body and consumes it, so the body is read only
                    // here, for logging.
                    Log.d(TAG, "Body: " + response.body().string());

                    // A non-2xx status reuses the failure path, so the incident is stored locally
                    // and a sync requested just as for a network error.
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }

                    // Runs only for a successful status code.
                    mAccountHelper.setSOS(true);
                    // The fragment may be detached when the response arrives. The flag is already
                    // saved, and the button picks it up in the next onCreateView.
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setSOSButtonMode(true);
                        }
                    });
                }
            });
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the tag's fields for an exact, case-sensitive name match; a tag with no fields gives
     * false.
     */
    private boolean isFieldInTag(Tag tag, String value) {
        for (TagField tagField: tag.getTagFields(mContext)) {
            if (tagField.getName().equals(value)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // From here on the host activity is used as the context.
        mContext = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Built only once, so later resumes restart the same Compass.
        if(mCompass == null) {
            mCompass = new Compass(mContext, mImageView, mLatView, mLngView, mAltView, mAccView, mBearingView, mManualBearing, mAutoBearing);
        }

        mCompass.start();
    }

    //Remove screen keep on flag
    @Override
    public void onPause() {
        super.onPause();

        // Clears keep-screen-on when leaving the screen; onDestroy clears it again. The compass
        // stops here and starts again in onResume.
        this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mCompass.stop();
    }

    @Override
    public void onDestroy() {

        // Cleared before super.onDestroy, while getActivity still returns the host.
        this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }

    public void hideSoftKeyboard() {
        // Acts only when a view has focus, using that view's window token.
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public String getLatitude() {
        // A comma becomes a dot so "-25,7461" parses as "-25.7461"; any other non-numeric text
        // gives null.
        String lat = mLatView.getText().toString().replace(",", ".");

        if(!isNumeric(lat)) lat = null;

        return lat;
    }

    public String getLongitude() {
        String lon = mLngView.getText().toString().replace(",", ".");

        if(!isNumeric(lon)) lon = null;

        return lon;
    }

    public String getAltitude() {
        // Every "m" is removed, so "1423m" gives "1423". parseDouble trims surrounding spaces, so
        // "1423 m" also passes.
        String alt = mAltView.getText().toString().replace("m", "");

        if(!isNumeric(alt)) alt = null;

        return alt;
    }

    public String getAccuracy() {
        String acc = mAccView.getText().toString().replace("m", "");

        if(!isNumeric(acc)) acc = null;

        return acc;
    }

    /**
     * Anything Double.parseDouble accepts counts, including forms such as "1e3" and "NaN".
     */
    private static boolean isNumeric(String str)
    {
        try
        {
            Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }
}
