/*
 * Shows one incident and its comment thread, and lets the user add comments to it. onCreateView
 * reads the incident fields from the fragment arguments, or from the host activity's extras when
 * there are none. It fills the header labels and a collapsible tag header, and binds the comment
 * list to a CursorLoader whose id is the local incident id. A pending attachment (camera, gallery
 * or file) is kept as a URI string in mMediaPath, set in callCamera or onActivityResult, and
 * cleared when sendComment stores the comment and starts a sync. Menu items, the coordinate dialog
 * and tapped comment rows hand off to maps, share sheets, the edit screen and the share-group
 * screen.
 */
package csir.cmore.saw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Resource;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.ResourceProcessor;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.ISO8601;
import csir.cmore.lib.support.LocationHelper;
import csir.cmore.lib.support.VoiceListener;
import csir.cmore.scope.GeoUtils;
import csir.cmore.sync.R;
import csir.cmore.sync.network.UserClientActions;
import csir.cmore.sync.support.PhotoHandler;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single Item detail screen.
 */
public class DetailFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Log tag used by the Log calls in this class.
     */
    private final static String TAG = "DetailFragment";

    /**
     * Extra keys used when launching EditIncidentActivity; onActivityResult reads the edited
     * values back under these same plain names.
     */
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_DESCRIPTION = "description";

    //Base key to retrieve database row id
    public static final String KEY_ROOT_ID = "incidentId";
    public static final String KEY_SERVER_ROOT_ID = "incidentServerId";
    public static final String KEY_WORKFLOW_STATE = "workFlowState";

    //How long to play animations
    private final int mShortAnimationDuration = 200;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; each value must be
     * distinct, or a result would reach the wrong case.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3;
    private static final int ATTACH_IMAGE_ACTIVITY_REQUEST_CODE = 2;
    private static final int ATTACH_FILE_ACTIVITY_REQUEST_CODE = 6;
    private static final int EDIT_INCIDENT_REQUEST_CODE = 5;
    private static final int LOCATION_REQUEST_CODE = 4;
    private static final int ADD_COMMENT_REQUEST_CODE = 1;
    private static final int MANAGE_SHAREGROUP_ACTIVITY_REQUEST_CODE = 7;

    /**
     * Supplies the content URI and projection for both comment queries; the column indexes read in
     * onListItemClick depend on this projection's order.
     */
    private static final CommentContract COMMENT_CONTRACT = new CommentContract();

    private TextView mNearestTown;

    /**
     * Preview of the pending attachment: display shows the bitmap or a file icon, and cancelImage
     * discards it.
     */
    private ImageView display;
    private ImageButton cancelImage;
    /**
     * Its visibility also tells the text watcher whether an attachment is pending, which keeps the
     * send button showing while the text is empty.
     */
    private RelativeLayout imageSection;
    private EditText comment;
    private ImageButton attachment;

    /**
     * mLatLabel and mLongLabel also carry the coordinates: onOptionsItemSelected reads the number
     * back out of their text.
     */
    private TextView mLatLabel, mLongLabel, mDescLabel, mDistanceLabel, mUserLabel, mWorkflowStateLable, mTimeLable, mShareGroupLable;
    private ImageButton mSend;
    private ImageButton mVoiceCapture;
    public TagListAdapter tagListAdapter;

    /**
     * mLocalId is both the provider row key and the loader id. Bundle.getLong gives 0 for missing
     * keys, so mServerId and mShareGroupId are 0 rather than null when absent.
     */
    private Long mLocalId, mServerId, mShareGroupId;
    /**
     * mMediaPath holds the pending attachment as a URI string; null means the next send has no
     * attachment.
     */
    private String mPicUriString, mDescription, mMediaPath, mWorkflowState, mTimestamp;
    private ContentResolver mResolver;
    private Context mContext;
    private CommentListAdapter mAdapter;
    /**
     * Comes from the "local" argument and decides, with the comment count, whether the discard
     * menu item is shown.
     */
    private Boolean mIsLocal;
    private SpeechRecognizer mRecognizer;
    private VoiceListener mVoiceListener;
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * Kept so updateTagList can find the tag container again after onCreateView returns.
     */
    private View rootView = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_incident_detail, container, false);

        mContext = getActivity();
        mResolver = mContext.getContentResolver();

        // When both the arguments and the activity extras are null, the reads below have no bundle
        // to work on.
        Bundle args = getArguments();
        if (args == null) {
            args = getActivity().getIntent().getExtras();
        }

        // Missing numeric keys read as 0, so an incident without a server id carries mServerId 0,
        // which shareLocation treats as not yet on the server.
        mLocalId = args.getLong("_id");
        mServerId = args.getLong("serverId");
        mIsLocal = args.getBoolean("local");

        mDescription = args.getString("description");
        mPicUriString = args.getString("picUrl");
        String displayName = args.getString("displayName");
        mTimestamp = args.getString("timestamp");

        // Missing coordinates read as 0f, which the (0,0) check below treats as having no
        // location.
        float latitude = args.getFloat("latitude");
        float longitude = args.getFloat("longitude");
        mShareGroupId = args.getLong("ownerGroupId");
        mWorkflowState = args.getString("workFlowState");
        args.getString("nearestTown");

        // Starts the adapter with a direct query so rows are there at once; the loader's cursor
        // later replaces it through onLoadFinished.
        mAdapter = new CommentListAdapter(mContext, this, getCommentData());

        // The loader id is the local id cut to int, and it lives in the activity's LoaderManager;
        // sendComment restarts the loader under this same id.
        getActivity().getSupportLoaderManager().initLoader(mLocalId.intValue(), null, this);

        listView = (ListView) rootView.findViewById(android.R.id.list);

        // get ListView header
        tagListAdapter = new TagListAdapter(mContext, mLocalId);
        // Runs before setListAdapter, because the header view has to be added before the adapter
        // is set, an order that older ListView versions require.
        createTagList();

        setListAdapter(mAdapter);

        mNearestTown = (TextView) rootView.findViewById(R.id.nearest_town_text);

        mLatLabel = (TextView) rootView.findViewById(R.id.dLatLabel);
        mLongLabel = (TextView) rootView.findViewById(R.id.dLongLabel);
        mDistanceLabel = (TextView) rootView.findViewById(R.id.dDistanceLabel);
        mUserLabel = (TextView) rootView.findViewById(R.id.dUsername);
        mTimeLable = (TextView) rootView.findViewById(csir.cmore.lib.R.id.time);
        mShareGroupLable = (TextView) rootView.findViewById(R.id.dShareGroup);
        mWorkflowStateLable = (TextView) rootView.findViewById(R.id.dWorkflowStatus);
        mDescLabel = (TextView) rootView.findViewById(R.id.dDescription);

        // A location of exactly (0,0) counts as unset: both labels are hidden, and there is no tap
        // dialog and no distance.
        if (latitude == 0 && longitude == 0) {
            mLatLabel.setVisibility(View.GONE);
            mLongLabel.setVisibility(View.GONE);
        } else {
            // The "Lat: " and "Lng: " prefixes are single words followed by one space;
            // onOptionsItemSelected splits on spaces and takes the second part, e.g. "Lat: -25.7"
            // gives "-25.7".
            mLatLabel.setText("Lat: " + latitude);
            mLongLabel.setText("Lng: " + longitude);

            // Tapping the coordinates offers options for them
            final float lat = latitude;
            final float lng = longitude;
            rootView.findViewById(R.id.location_wrapper).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position of each option must match the case numbers in the switch below.
                    final CharSequence[] options = new CharSequence[]{"Designate to cScope", "Navigate with Maps", "Share via", "Copy to Clipboard"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Coordinates: (" + lat + ", " + lng + ")");
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    // Targets the server id; callCompass plays the notification
                                    // sound only when that id is positive.
                                    callCompass(mServerId, "Message", null);
                                    break;
                                case 1:
                                    // Appending "" turns each float into text, e.g. -25.7f becomes
                                    // "-25.7", which is the form callNavigate builds its geo URI
                                    // from.
                                    callNavigate(lat+"", lng+"");
                                    break;
                                case 2:
                                    shareLocation(lat+"", lng+"");
                                    break;
                                case 3:
                                    copyToClipboard("("+lat+", "+lng+")");
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });

            // geo location stuff
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // With neither fine nor coarse location granted, the distance label keeps its
                // layout state.
                Log.d(TAG, "Cmore has no permissions to this stuff...");
            } else {
                // Use the best last known location to show the distance to the incident
                LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                // Only enabled providers are scanned. Starting from null, each last-known fix that
                // LocationHelper judges better replaces the current best.
                List<String> matchingProviders = locationManager.getProviders(true);
                Location gpsLocation = null;
                for (int i = matchingProviders.size() - 1; i >= 0; i--) {
                    if (LocationHelper.isBetterLocation(locationManager.getLastKnownLocation(matchingProviders.get(i)), gpsLocation)) {
                        gpsLocation = locationManager.getLastKnownLocation(matchingProviders.get(i));
                    }
                }
                if (gpsLocation != null) {
                    double lat1 = gpsLocation.getLatitude();
                    double lng1 = gpsLocation.getLongitude();
                    // The distance runs from the device's best fix to the incident, and the label
                    // is shown only when some provider had a fix.
                    mDistanceLabel.setText("~ " + GeoUtils.distanceString(lat1, lng1, latitude, longitude));
                    mDistanceLabel.setVisibility(View.VISIBLE);
                }
            }

        }

        // When the display name is missing or empty, the label is hidden rather than left blank.
        if (displayName != null && !displayName.isEmpty()) {
            mUserLabel.setText(displayName);
        } else {
            //Hides raw userName/E-mail address...
            mUserLabel.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mTimestamp)) {
            try {
                // The stored timestamp must start with the pattern yyyy-MM-dd'T'HH:mm:ss, parsed
                // in the device time zone. parse(String) ignores any trailing text, and on a
                // ParseException the label keeps its layout text.
                Date service_time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(mTimestamp);
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                DateFormat tf = new SimpleDateFormat("HH:mm");
                String dateSyntax = df.format(service_time);
                String timeSyntax = tf.format(service_time);
                mTimeLable.setText(dateSyntax + " " + timeSyntax);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Asks for onCreateOptionsMenu to be called for this fragment.
        this.setHasOptionsMenu(true);

        imageSection = (RelativeLayout) rootView.findViewById(R.id.image_section);

        comment = (EditText) rootView.findViewById(R.id.user_comment);
        // Switches between the speech and send buttons based on whether the comment box is empty.
        comment.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Hide voice capture
                if (s.length() == 0 && after > 0) showSendHideSpeak();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                //Show voice capture
                if (s.length() == 0 && imageSection.getVisibility() == View.GONE) showSpeakHideSend();
            }
        });

        mVoiceCapture = (ImageButton) rootView.findViewById(R.id.incidentSpeak);

        // Tied to this fragment's lifecycle: listening stops in onPause and the recognizer is
        // destroyed in onDestroy.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());

        // VoiceListener writes recognised text into the comment box and tracks whether it is
        // listening, which the speech button's click handler checks.
        mVoiceListener = new VoiceListener(comment, mVoiceCapture); // Send speech to comment
        mRecognizer.setRecognitionListener(mVoiceListener);

        display = (ImageView) rootView.findViewById(R.id.image_display);

        cancelImage = (ImageButton) rootView.findViewById(R.id.image_cancel);
        cancelImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the preview and drops the pending path, so the next send carries text
                // only.
                display.setImageResource(android.R.color.transparent);
                imageSection.setVisibility(View.GONE);
                showSpeakHideSend();
                mMediaPath = null;
            }
        });

        mSend = (ImageButton) rootView.findViewById(R.id.send_comment);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendComment does nothing when the text is empty and there is no attachment; the
                // path is cleared here either way.
                String text = comment.getText().toString();
                sendComment(text, mMediaPath);
                mMediaPath = null;
            }
        });

        mVoiceCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while listening stops the current session instead of starting a new
                // one.
                if (mVoiceListener.isIsListening()) {
                    mRecognizer.stopListening();
                } else {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    // Asks for British English free-form speech, partial results and at most two
                    // results.
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
                    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());

                    // startListening can fail when the device has no recognition service; the
                    // failure shows a toast instead of ending the click.
                    try {
                        mRecognizer.startListening(intent);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Error initializing speech to text engine.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        attachment = (ImageButton) rootView.findViewById(R.id.commentAdd_attachment);
        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position of each option must match the case numbers in the switch below.
                final CharSequence[] options =
                        new CharSequence[]{"Take a Picture", "Pick From Gallery", "Share Location", "Attach File"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0: {
                                callCamera();
                                break;
                            }
                            case 1: {
                                callGallery();
                                break;
                            }
                            case 2: {
                                try {
                                    // LocationActivity returns a "location" string extra, which
                                    // onActivityResult sends as a comment of its own.
                                    Intent locationActivityIntent = new Intent(mContext, LocationActivity.class);
                                    startActivityForResult(locationActivityIntent, LOCATION_REQUEST_CODE);
                                } catch (Exception e) {
                                    Toast.makeText(mContext, "Cannot open Maps", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 3: {
                                onAttachFile();
                                break;
                            }
                        }
                    }
                });
                builder.show();
            }
        });

        // Setup ShareGroup Handlers
        AccountHelper ah = new AccountHelper(mContext);
        // The ids and names arrays are matched by index: the share-group id is looked up as a
        // string, e.g. 12 as "12", and if it sits at index 2 the label shows names[2].
        String[] shareGroupIds = ah.getShareGroupIds();
        String[] shareGroupNames = ah.getShareGroupNames();
        if (shareGroupNames != null && shareGroupNames.length > 0) {
            int index = Arrays.asList(shareGroupIds).indexOf("" + mShareGroupId);
            // The bounds check guards against a names array shorter than the ids array; an id not
            // found gives -1 and leaves the label unchanged.
            if (index >= 0 && index < shareGroupNames.length) {
                mShareGroupLable.setText(shareGroupNames[index]);
            }
        } else if (shareGroupNames == null) {
            // update list of shareGroups in the background if null
            UserClientActions UC = new UserClientActions(mContext);
            // Refreshes the share groups in the background only when none are cached; this
            // screen's label is not updated by that refresh.
            UC.updateShareGroupsAsync();
        }

        // Requires a workflow state in the arguments; "Pending" is shown in dark red.
        if (mWorkflowState.equals("Pending")) {
            mWorkflowStateLable.setTextColor(getResources().getColor(R.color.app_dark_red));
        }

        mWorkflowStateLable.setText(mWorkflowState);

        rootView.findViewById(R.id.manage_share_group).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent ti = new Intent(getActivity(), ManageShareGroupsActivity.class);
                ti.putExtra(KEY_ROOT_ID, mLocalId);
                // Launched for a result, but onActivityResult has no case for this code, so a
                // RESULT_OK reply only runs its shared preview step.
                startActivityForResult(ti, MANAGE_SHAREGROUP_ACTIVITY_REQUEST_CODE);
            }
        });
        return rootView;
    }

    /**
     * Opens the file picker for one existing file, starting at the external storage root; the
     * chosen file comes back under ATTACH_FILE_ACTIVITY_REQUEST_CODE.
     */
    public void onAttachFile() {
        Intent intent = new Intent(getActivity(), FilePickerActivity.class);

        // Single file selection, no directory creation, file mode
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
        intent.putExtra("nononsense.intent.MODE", 0);

        // Configure initial directory by specifying a String.
        intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());

        this.startActivityForResult(intent, ATTACH_FILE_ACTIVITY_REQUEST_CODE);
    }

    //Load the description if there is one
    @Override
    public void onResume() {
        // Sets the description on every resume, so a value changed while the fragment was away is
        // shown when it returns.
        super.onResume();
        mDescLabel.setText(mDescription);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any listening session so speech capture does not go on after the screen leaves the
        // foreground.
        mRecognizer.stopListening();
    }

    @Override
    public void onDestroy() {
        // Frees the recognizer; any exception is only printed, so super.onDestroy still runs.
        if (mRecognizer != null) {
            try {
                mRecognizer.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Builds the header once during onCreateView; updateTagList later rebuilds only its tag
     * container.
     */
    private void createTagList() {
        View header = getActivity().getLayoutInflater().inflate(R.layout.fragment_detail_header, null);

        // get tag info container to insert custom view, don't really need to create a list view
        LinearLayout mTagInfoContainer = (LinearLayout) header.findViewById(R.id.tag_info_container);
        processTagValues(mTagInfoContainer);

        listView.addHeaderView(header);
    }

    /**
     * Adds one collapsible block to the container for each tag. Fields with no value are skipped,
     * and each value is shown according to its dataType.
     */
    private void processTagValues(LinearLayout tagListView) {
        for (TagListAdapter.TagItem tagItem : tagListAdapter.getEntireCollection()) {
            LinearLayout tagItemView = (LinearLayout) inflater.inflate(R.layout.tag_detail, null);
            final LinearLayout tagFieldItems = (LinearLayout) tagItemView.findViewById(R.id.data);

            final Button tagName = (Button) tagItemView.findViewById(R.id.tagButton);
            tagName.setText(tagItem.name);
            tagName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles the field section, with the arrow pointing down when it is
                    // collapsed and up when it is open.
                    if(tagFieldItems.getVisibility() == View.VISIBLE) {
                        tagFieldItems.setVisibility(View.GONE);
                        tagName.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
                    } else {
                        tagFieldItems.setVisibility(View.VISIBLE);
                        tagName.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
                    }
                }
            });

            for (TagListAdapter.TagFieldItem tagFieldItem : tagItem.fieldItems) {
                // Only fields that have a value get a row; if none do, the placeholder row below
                // is added.
                if (tagFieldItem.value != null && !tagFieldItem.value.isEmpty()) {
                    View tagFieldView = inflater.inflate(R.layout.tag_field_detail, null);

                    ((TextView) tagFieldView.findViewById(R.id.tag_field_key)).setText(tagFieldItem.name + ": ");
                    if (tagFieldItem.dataType.equals("Message")) {
                        // A Message value must be a decimal server id of a Resource; if no local
                        // Resource matches, the row keeps the layout's value text.
                        Long serverId = Long.parseLong(tagFieldItem.value);
                        ResourceProcessor rp = new ResourceProcessor(getActivity());
                        final Resource resource = rp.findByServerId(serverId);
                        if (resource != null) {
                            TextView textView = ((TextView) tagFieldView.findViewById(R.id.tag_field_value));
                            textView.setText(resource.getDescription());
                            textView.setTextColor(Color.BLUE);
                            tagFieldView.findViewById(R.id.clickable_icon).setVisibility(View.VISIBLE);
                            tagFieldView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                        }
                    } else if (tagFieldItem.dataType.equals("Media")) {
                        ((TextView) tagFieldView.findViewById(R.id.tag_field_value)).setText("View Media");
                        ((TextView) tagFieldView.findViewById(R.id.tag_field_value)).setTextColor(Color.BLUE);
                    } else if (tagFieldItem.dataType.equals("Duration")) {
                        // Duration values are whole seconds, and integer division already floors
                        // them. For example, 93784 gives 1 day, 26 % 24 = 2 hours and 1563 % 60 =
                        // 3 minutes; the days part is left out when it is 0.
                        int seconds = Integer.parseInt(tagFieldItem.value);
                        int day = (int) Math.floor(seconds / (60 * 60 * 24));
                        int hour = (int) Math.floor(seconds / 3600) % 24;
                        int minutes = (int) Math.floor(seconds / 60) % 60;
                        String time = "";
                        if (day != 0) {
                            time += day + " days, ";
                        }
                        time += hour + " hours, " + " and " + minutes + " minutes.";
                        ((TextView) tagFieldView.findViewById(R.id.tag_field_value)).setText(time);
                    } else if (tagFieldItem.dataType.equals("DateTime") || tagFieldItem.dataType.equals("Date")) {
                        try {
                            // Date and DateTime values are parsed as ISO 8601 and shown as
                            // yyyy-MM-dd HH:mm; a value that fails to parse is shown as stored.
                            Calendar date = ISO8601.toCalendar(tagFieldItem.value);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                            // This is the resolved formatted string
                            String mDate = formatter.format(date.getTime());
                            ((TextView) tagFieldView.findViewById(R.id.tag_field_value)).setText(mDate);
                        } catch (ParseException e) {
                            ((TextView) tagFieldView.findViewById(R.id.tag_field_value)).setText(tagFieldItem.value);
                            e.printStackTrace();
                        }
                    } else {
                        ((TextView) tagFieldView.findViewById(R.id.tag_field_value)).setText(tagFieldItem.value);
                    }
                    tagFieldItems.addView(tagFieldView);
                }
            }

            // Gives a tag with no filled fields a placeholder row, so expanding it never shows an
            // empty section.
            if (tagFieldItems.getChildCount() == 0) {
                View tagFieldView = inflater.inflate(R.layout.tag_field_detail, null);
                ((TextView) tagFieldView.findViewById(R.id.tag_field_key)).setText("No fields set for this tag");
                ((TextView) tagFieldView.findViewById(R.id.tag_field_value)).setText("");
                tagFieldItems.addView(tagFieldView);
            }

            tagListView.addView(tagItemView);
        }
    }

    private void updateTagList() {
        // The container is reached through rootView, which holds the list and so the header added
        // in createTagList; its old views are removed before rebuilding so tags are not shown
        // twice.
        tagListAdapter.notifyDataSetChanged();
        LinearLayout mTagInfoContainer = (LinearLayout) rootView.findViewById(R.id.tag_info_container);
        // remove previous tag views
        mTagInfoContainer.removeAllViews();
        // add new tag views based off new tag values
        processTagValues(mTagInfoContainer);
    }

    /**
     * Stores the comment locally under the incident's local and server ids. The attachment path
     * and a local-time timestamp in the same format onCreateView parses go with it, and a sync
     * then starts.
     */
    private void sendComment(String text, String imagePath) {
        if (!text.isEmpty() || imagePath != null) {
            Toast.makeText(getActivity(), "Comment will be uploaded", Toast.LENGTH_SHORT).show();
            ContentResolver cr = getActivity().getContentResolver();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            CommentData.insert(cr, text, mLocalId, mServerId, imagePath, sdf.format(new Date()));
            mMediaPath = null;
            // Queues the upload; the toast above only says the comment will be uploaded.
            IncidentData.syncNow(getActivity());
            comment.setText("");
            imageSection.setVisibility(View.GONE);
            hideSoftKeyboard();
            showSpeakHideSend();
            // Restarts the comment loader under the same id used in initLoader, so the new row
            // shows in the list.
            getActivity().getSupportLoaderManager().restartLoader(mLocalId.intValue(), null, this);
        }
    }

    private void sendAsText(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        // Always shows a chooser, so the user picks the app each time.
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    private void showSendHideSpeak() {
        // Starts from alpha 0 before making the view visible, so it fades in with no flash.
        // setListener(null) removes a listener left by an earlier fade-out of the same view, which
        // would otherwise hide it when this fade-in ends.
        mSend.setAlpha(0f);
        mSend.setVisibility(View.VISIBLE);
        mSend.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(null);
        mVoiceCapture.animate().alpha(0f).setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mVoiceCapture.setVisibility(View.GONE);
                    }
                });
    }

    private void showSpeakHideSend() {
        // Mirror of showSendHideSpeak; the two must stay opposite, or both buttons could end up
        // hidden or both shown.
        mVoiceCapture.setAlpha(0f);
        mVoiceCapture.setVisibility(View.VISIBLE);
        mVoiceCapture.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(null);
        mSend.animate().alpha(0f).setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSend.setVisibility(View.GONE);
                    }
                });
    }

    private void callGallery() {
        // Picks from the external image store; onActivityResult turns the returned content URI
        // into a file path.
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, ATTACH_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void callCamera() {
        // PhotoHandler returns the target path before the camera runs, which is why the capture
        // case in onActivityResult has nothing to do; a cancelled capture clears it.
        mMediaPath = PhotoHandler.callCameraIntentFromFragment(this, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private Cursor getCommentData() {
        // Comments belong to the incident by rootId = local id and come oldest first; this query
        // must match onCreateLoader's, or the list would change order when the loader's cursor
        // arrives.
        String whereClause = "rootId = ?";
        String[] whereArgs = new String[]{mLocalId.toString()};
        return mResolver.query(COMMENT_CONTRACT.CONTENT_URI,
                COMMENT_CONTRACT.PROJECTION,
                whereClause, whereArgs,
                "timestamp ASC");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id argument is not used: the query always uses mLocalId, which equals the id this
        // loader was started with.
        String whereClause = "rootId = ?";
        String[] whereArgs = new String[]{mLocalId.toString()};
        return new CursorLoader(getActivity(),
                COMMENT_CONTRACT.CONTENT_URI,
                COMMENT_CONTRACT.PROJECTION,
                whereClause, whereArgs,
                "timestamp ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor returns the previous cursor, including the first one from getCommentData; it
        // is closed unless the loader handed back the same object.
        Cursor old = mAdapter.swapCursor(data);
        if (old != null && old != data) {
            old.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops using one the loader is about to close.
        mAdapter.swapCursor(null);
    }

    //Accessor methods
    public String getPicUri() {
        return mPicUriString;
    }

    public void setPicUri(String value) {
        // Changes the field and saves the picUrl column for this incident row, so both stay in
        // step.
        mPicUriString = value;

        ContentValues values = new ContentValues();
        values.put("picUrl", value);

        ContentResolver cr = mContext.getContentResolver();
        IncidentData.update(cr, mLocalId, values);
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescriptionVisibility(int visibility) {
        mDescLabel.setVisibility(visibility);
    }

    //Keyboard handling methods
    public void hideSoftKeyboard() {
        // Does nothing when no view has focus, since the keyboard is hidden through the focused
        // view's window token.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.detail_fragment, menu);

        //Discard is only offered for locally created events with at most one comment
        if (!mIsLocal || mAdapter.getCount() > 1) {
            // The count is read when the menu is built, from the comment adapter alone, so the
            // list header is not counted.
            menu.findItem(R.id.action_detail_discard).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case handled here returns true; anything else is passed to the superclass.
        boolean consumed = true;

        String myLatitude = null;
        String myLongitude = null;
        // Reads coordinates back from the label text; if either label has no second word, both
        // stay null and navigation shows its no-location toast.
        if (mLatLabel.getText().toString().split(" ").length > 1 && mLongLabel.getText().toString().split(" ").length > 1) {
            myLatitude = mLatLabel.getText().toString().split(" ")[1];
            myLongitude = mLongLabel.getText().toString().split(" ")[1];
        }

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(getActivity());

                break;
            case R.id.action_detail_discard: {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Discard Incident");
                alertDialogBuilder
                        .setMessage("Are you sure you want to discard the Event?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Discards the row locally, then syncs so the discard reaches the
                                // server, then closes the screen.
                                IncidentData.discard(mResolver, mLocalId);
                                IncidentData.syncNow(getActivity());

                                mAdapter.notifyDataSetChanged();
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
            }
            case R.id.action_detail_navigate: {
                callNavigate(myLatitude, myLongitude);
                break;
            }
            case R.id.action_edit_incident: {
                // The coordinates are passed as strings and may be null; EditIncidentActivity
                // replies under EDIT_INCIDENT_REQUEST_CODE.
                Intent ti = new Intent(getActivity(), EditIncidentActivity.class);
                ti.putExtra(KEY_ROOT_ID, mLocalId);
                ti.putExtra(KEY_DESCRIPTION, mDescription);
                ti.putExtra(KEY_LATITUDE, myLatitude);
                ti.putExtra(KEY_LONGITUDE, myLongitude);
                startActivityForResult(ti, EDIT_INCIDENT_REQUEST_CODE);
                break;
            }
            case R.id.action_share: {
                Intent intent = new Intent(getActivity(), ManageShareGroupsActivity.class);
                intent.putExtra(KEY_ROOT_ID, mLocalId);
                // Started without a request code, so nothing comes back to onActivityResult.
                startActivity(intent);
                break;
            }
            case R.id.action_forward: {
                // With null coordinates the shared text simply has no map link.
                shareLocation(myLatitude, myLongitude);
                break;
            }
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    // Start maps application for navigation
    public void callNavigate(String myLatitude, String myLongitude) {
        if (!TextUtils.isEmpty(myLatitude) && !TextUtils.isEmpty(myLongitude)) {
            try {
                // Builds a geo URI that centres on the point and also queries it, e.g.
                // "-25.7","28.2" gives geo:-25.7,28.2?q=-25.7,28.2.
                String urlAddress = "geo:" + myLatitude + "," + myLongitude + "?q=" + myLatitude + "," + myLongitude;
                Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress));
                // Throws when no app handles geo URIs; the catch turns that into a toast.
                startActivity(maps);
            } catch (Exception e) {
                Toast.makeText(mContext, "Cannot open Maps", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, "Location not set for this incident...", Toast.LENGTH_SHORT).show();
        }
    }

    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first argument is the clip's label; only the text is pasted.
        ClipData clip = ClipData.newPlainText("Cmore Shared Text", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(mContext, "Text copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    // Share incident details (including maps url) as text
    public void shareLocation(String myLatitude, String myLongitude) {
        // Builds the text line by line: a title and author, the description, a portal link when
        // the incident is on the server, and a map link when coordinates are known.
        String text = "";

        // Setup title
        Incident event = new IncidentProcessor(getContext()).findById(mLocalId);
        String title = "Event";
        if (event != null) {
            Tag tag = event.firstTag(getContext());
            if (tag != null) {
                // The title is the first tag's name followed by the server id; without a tag it is
                // "Event" followed by the server id, and without a matching row it stays "Event".
                title = tag.getName() + " " + event.getServerId();
            } else {
                title += " " + event.getServerId();
            }
            text += title + " by " + event.getDisplayname() + "\n";
        } else {
            text += title + "\n";
        }

        text += getDescription();
        // A server id of 0 means the incident has not reached the server, so no portal link is
        // added.
        if (mServerId != null && mServerId != 0) {
            AccountHelper ah = new AccountHelper(mContext);
            text += "\n" + ah.getPortalUrl() + "/default.html?eventid=" + mServerId;
        }

        if (myLatitude != null && myLongitude != null) {
            try {
                // The title is URL-encoded because it goes into the link as the label of the map
                // pin.
                text += "\n\nhttp://maps.google.com/maps?q=" + myLatitude + "," + myLongitude + "(" + URLEncoder.encode(title, "UTF-8") + ")";
            } catch (Exception e) {
                Toast.makeText(mContext, "Cannot open Maps", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        sendAsText(text);
    }

    private void callCompass(Long targetId, String targetType, Long actionId) {
        Log.d(TAG, "Starting Cscope intent for target: " + targetId);
        // The sound plays only for a positive target id; the compass screen is started either way.
        if(targetId != null && targetId > 0) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext.getApplicationContext(), notification);
            r.play();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("csir.cmore.sync", "csir.cmore.scope.compass.CompassActivity");
        // Started from mContext with NEW_TASK and an explicit component, so it opens by class name
        // without going through an intent filter.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("targetId", targetId);
        intent.putExtra("targetType", targetType);
        intent.putExtra("clientActionId", actionId);
        mContext.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every non-OK result other than a cancelled capture is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Saves the earlier path so a failed preview below can restore it.
            String temp = mMediaPath; //store in case it's already populated

            switch (requestCode) {
                case ADD_COMMENT_REQUEST_CODE: {
                    mAdapter.notifyDataSetChanged();
                    break;
                }
                case ATTACH_IMAGE_ACTIVITY_REQUEST_CODE: {
                    //media selected from gallery
                    Uri selectedImage = data.getData();

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = null;
                    try {
                        cursor = getActivity().getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        mMediaPath = "file://" + cursor.getString(columnIndex);
                    } finally {
                        //clean up cursor
                        if (cursor != null) {
                            // Closed in finally, so the cursor is released even if a read above
                            // throws.
                            cursor.close();
                        }
                    }
                    break;
                }
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: {
                    // Nothing to do: callCamera already set mMediaPath to the photo's path.
                    break;
                }
                case LOCATION_REQUEST_CODE: {
                    String location = data.getStringExtra("location");
                    // The location text becomes a comment at once; sendComment clears mMediaPath,
                    // so the preview step below is skipped.
                    sendComment(location, null);
                    break;
                }
                case EDIT_INCIDENT_REQUEST_CODE: {
                    mDescription = data.getStringExtra("description");
                    String latitude = data.getStringExtra("latitude");
                    String longitude = data.getStringExtra("longitude");

                    // The tag header is rebuilt because the edit screen may have changed tag
                    // values.
                    updateTagList();

                    mDescLabel.setText(mDescription);

                    if (latitude == null || longitude == null || latitude.isEmpty() || longitude.isEmpty()) {
                        mLongLabel.setVisibility(View.GONE);
                        mLatLabel.setVisibility(View.GONE);
                    } else {
                        mLatLabel.setVisibility(View.VISIBLE);
                        mLongLabel.setVisibility(View.VISIBLE);
                        mLatLabel.setText("Lat: " + latitude);
                        // "Long: " keeps the one-word-plus-space shape, so onOptionsItemSelected
                        // can still split out the number.
                        mLongLabel.setText("Long: " + longitude);
                    }
                    break;
                }
                case ATTACH_FILE_ACTIVITY_REQUEST_CODE: {
                    mMediaPath = Uri.fromFile(Utils.getFileForUri(data.getData())).toString();
                    File file = new File(Uri.parse(mMediaPath).getPath());
                    //Warn if more than 10 megabyte file size
                    double size = (double) file.length() / 1024 / 1024;

                    if (size > 10) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                        builder.setTitle("Warning")
                                .setMessage("Attachment file size is " + size + " MB large")
                                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mMediaPath = null;
                                        imageSection.setVisibility(View.GONE);
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    break;
                }
            }
            if (mMediaPath != null) {
                // Decodes the attachment scaled to the screen width. A file that is not an image
                // gets a generic file icon, and for other requests a failed decode restores the
                // earlier path.
                Bitmap b = BitmapHelper.readBitmap(Uri.parse(mMediaPath), BitmapHelper.getScreenWidth(mContext));
                if (b != null) {
                    imageSection.setVisibility(View.VISIBLE);
                    display.bringToFront();
                    cancelImage.bringToFront();
                    display.setImageBitmap(b);
                    showSendHideSpeak();
                } else if (requestCode == ATTACH_FILE_ACTIVITY_REQUEST_CODE) {
                    imageSection.setVisibility(View.VISIBLE);
                    display.bringToFront();
                    cancelImage.bringToFront();
                    display.setImageResource(R.drawable.ic_attach_file_black);
                    showSendHideSpeak();
                } else {
                    Toast.makeText(getActivity(), "Image selection invalid", Toast.LENGTH_SHORT).show();
                    mMediaPath = temp; //revert
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            mMediaPath = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.i(TAG, "onListItemClick: " + l.getId() + " view(" + v.getId() + ") position("+position+") id("+id+")");

        int cursorIndex, cursorPosition;
        // Row 0 is the tag header, so list positions run one ahead of cursor positions.
        cursorIndex = cursorPosition = position - 1; // fix the header offset issue with -1

        Cursor comment;
        if (cursorPosition != -1) {
            comment = (Cursor) mAdapter.getItem(cursorIndex);
        } else {
            // the header item was clicked
            return;
        }

        // Columns 9 and 10 are the media URL and the media item JSON, read by their index in
        // COMMENT_CONTRACT's projection.
        String mediaUrl = comment.getString(9);
        String mediaItem = comment.getString(10);

        //Open media associated with row
        if (mediaUrl != null && !mediaUrl.isEmpty()) { //make sure there is something there
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Grant temporary read permission to the content URI
                fileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(mediaUrl.substring(7)));
            } else
                fileUri = Uri.parse(mediaUrl);


            String mimeType = "";
            Long mediaItemId = null;
            String mediaSubType, ext = null;
            try {
                // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the
                // whole URL is used as the extension.
                ext = mediaUrl.substring(mediaUrl.lastIndexOf(".") + 1);
            } catch (Exception e) {
                Log.e(TAG, "Failed to get extension for " + mediaUrl);
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Lets the receiving app read a content URI from FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                if (mediaItem != null) {
                    // The media JSON must have mediaItemId, mediaType and mediaSubType keys; a
                    // missing key throws JSONException, which is logged, and nothing opens.
                    JSONObject mItem = new JSONObject(mediaItem);
                    String sId = mItem.getString("mediaItemId");
                    String mType = mItem.getString("mediaType");
                    String mSType = mItem.getString("mediaSubType");
                    if (!sId.isEmpty())
                        mediaItemId = Long.parseLong(sId);

                    if (!mType.isEmpty())
                        mimeType = mType;

                    if (!mSType.isEmpty())
                        mediaSubType = mSType;
                }

                // An empty or unknown media type falls back to the MIME type for the extension.
                switch (mimeType) {
                    case "Image": {
                        intent.setDataAndType(fileUri, "image/*");
                        break;
                    }
                    case "Video": {
                        intent.setDataAndType(fileUri, "video/*");
                        break;
                    }
                    default: {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        // getMimeTypeFromExtension can return null for an unknown extension, which
                        // leaves the intent with no type.
                        intent.setDataAndType(fileUri, ext != null ? mime.getMimeTypeFromExtension(ext) : "application/*");
                        if (ext != null) {
                            Log.i(TAG, mime.getMimeTypeFromExtension(ext) + " is the mimeType we are calling...");
                        }
                        break;
                    }
                }
                startActivity(intent);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "No application found to open file", Toast.LENGTH_SHORT).show();
                intent.setDataAndType(fileUri, "application/*");
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Log.d(TAG, "Couldn't open:  " + mimeType + "  " + mediaItem + " " + mediaItemId);
            }
        }

        //Start maps activity with directions to location if the url is not empty
        String description = comment.getString(7);

        // These prefixes match stored location link formats, so location comments open straight
        // in a maps viewer.
        if (description != null && (description.startsWith("http://maps.google.com/maps?") || description.startsWith("geo:<") || description.startsWith("http://maps.googleapis.com/maps/api/streetview?"))) {
            Intent maps = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(description));
            startActivity(maps);
        }
    }
}
