/*
 * Drives the screen for creating one event from a tag chosen by server id, with a description,
 * coordinates, an optional picture and a form fragment listing the tag and any child tags.
 * onCreate loads the tags and fixes the incident row id (inserting a placeholder on a first run),
 * then starts location updates, speech input and the form. Location fixes flow through setLatLong
 * into mLatitude and mLongitude, which saveOnly later writes with the description, picture, share
 * group and timestamp into that incident row. saveAndSend runs saveOnly first and then onUpload,
 * which links each form tag to the incident and stores its field values, and then asks for a sync.
 * Several fields are static and so outlive one activity instance; onCreate reassigns mAllTags and
 * mTag on every start.
 */
package csir.cmore.saw;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.network.IncidentActions;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagShortContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.LocationHelper;
import csir.cmore.lib.support.VoiceListener;
import csir.cmore.saw.wizard.WizardActivity;
import csir.cmore.saw.wizard.fragment.WidgetFormFragment;
import csir.cmore.shot.CShotMainActivity;
import csir.cmore.sync.R;
import csir.cmore.sync.support.PhotoHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements LocationListener so that startLocListen can register this activity for GPS fixes,
 * which arrive in onLocationChanged.
 */
public class CreateTagShortActivity extends FragmentActivity implements LocationListener {
    private final static String TAG = "CreateTagShortActivity";

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; only the key strings
     * matter, so they must stay unique within the saved bundle.
     */
    private final static String NEW_ID_STATE = "CreateIncidentActivity.newId";
    private final static String PHOTO_URI_STATE = "CreateIncidentActivity.photoUri";
    private final static String ROTATE_X_DEGREES_STATE = "CreateIncidentActivity.rotateXDegrees";

    private final static String LOCATION_SET = "Location set by GPS";
    public static final String CALLED_FROM_WIDGET = "Called from widget";

    /**
     * These two keys are also reused as bundle keys for the saved tag and tag label.
     */
    public static final String ARG_TAG = "tagFields";
    public static final String TAG_LABEL = "tagLabel";

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick;
     * onCreate also reuses 3 to feed in a picture handed over by TakePhotoActivity.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3;
    private final static int ATTACH_IMAGE_ACTIVITY_REQUEST_CODE = 1;

    /**
     * True when this activity inserted the incident row itself, which is the case where discarding
     * deletes the row again.
     */
    private static boolean mFirstRun;

    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();
    private static final TagShortContract TAG_SHORT_CONTRACT = new TagShortContract();
    private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();

    private Context mContext;
    private static String mTagLabel;

    private ContentResolver mResolver;

    private AccountHelper ah;

    private String mImagePath;
    private TagProcessor mTagProcessor;
    private MessageTagProcessor mMessageTagProcessor;

    private static WidgetFormFragment mWidgetFormFragment;
    /**
     * Row id of the incident being edited; saveOnly updates this row and onUpload and the comment
     * insert refer to it.
     */
    private Long mNewId = null;
    EditText incidentDescription = null;

    private Bitmap photo = null;
    private Uri cameraPicUri = null;
    /**
     * Read from the launching intent and carried through saved state; no other code here reads it.
     */
    private int rotateXDegrees = 0;
    private Location mLocation = null;
    private LocationManager mLocationManager = null;
    /**
     * Starting value only; onCreate replaces it with screen width minus 44, for example 1080
     * becomes 1036, and previews are decoded to this width.
     */
    private int mPicWidth = 440;
    /**
     * Zero means no fix has been set yet; saveOnly writes coordinates only when both are non-zero.
     */
    private float mLatitude = 0, mLongitude = 0;
    private TextView mLocView = null;
    private SpeechRecognizer mRecognizer;
    private VoiceListener mVoiceListener;
    /**
     * Last region name returned by the background lookup; being static, it is shared across
     * instances.
     */
    private static String region;
    private static Tag mTag;
    private static ArrayList<Tag> mAllTags;
    private static List<String> mChildren;
    private static String TITLE = "Crime";

    /**
     * Requested together on Android M and later; coarse location is not in this list.
     */
    final String[] INITIAL_PERMISSIONS = {
            ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, CAMERA
    };
    private final static int PERMISSIONS_REQUEST = 1338;

    /**
     * Runtime check against the M permission API, so it must only be reached on M or later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == checkSelfPermission(perm));
    }

    /**
     * Requires all three permissions; ACCESS_COARSE_LOCATION is not checked here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasAllPermissions() {
        return (hasPermission(CAMERA)
                && hasPermission(ACCESS_FINE_LOCATION)
                && hasPermission(WRITE_EXTERNAL_STORAGE));
    }

    /**
     * Re-checks the live permission state instead of reading grantResults; if any of the three is
     * still missing the screen closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                if (!hasAllPermissions()) {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tag_short);


        // The request is asynchronous, so the rest of onCreate continues before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Checking permissions...");

            if (!hasAllPermissions()) {
                requestPermissions(INITIAL_PERMISSIONS, PERMISSIONS_REQUEST);
            }
        }

        mContext = this;

        mResolver = getContentResolver();
        // mAllTags is static, so it is replaced here so that each new screen does not keep tags
        // from an earlier one.
        mAllTags = new ArrayList<>();

        Intent intent = getIntent();
        // A missing "TagId" extra gives 0; if no tag matches, mTag is null and mTagLabel keeps
        // whatever value it already held.
        Long serverId = intent.getLongExtra("TagId", 0);
        Log.d(TAG, "Tag serverId: " + serverId);

        mTagProcessor = new TagProcessor(mContext);
        mMessageTagProcessor = new MessageTagProcessor(mContext);
        mTag = mTagProcessor.findByServerId(serverId);
        if (mTag != null) {
            mTagLabel = mTag.getName();
            mAllTags.add(mTag);
        }

        // A tag named "Shot" hands off to the shot screen and finishes, so none of the views,
        // listeners or form below are set up for that path.
        if ("Shot".equals(mTagLabel)) {
            Intent shotIntent = new Intent(this, CShotMainActivity.class);
            startActivity(shotIntent);
            finish();
        } else {
            // Child ids arrive as strings and are parsed as longs; each child tag is added after
            // the main tag, so the form shows the main tag first.
            mChildren = intent.getStringArrayListExtra("ChildrenIds");
            if (mChildren != null) {
                for (int k = 0; k < mChildren.size(); k++) {
                    mAllTags.add(mTagProcessor.findByServerId(Long.parseLong(mChildren.get(k))));
                }
            }

            mFirstRun = intent.getBooleanExtra("FirstRun", false);

            // On the first run a placeholder incident named "New Event" is inserted now, unless
            // state is being restored, and its row id is parsed from the returned URI. Otherwise
            // the caller passes "IncidentId", which defaults to 0. Cancelling deletes this row again.
            if (mFirstRun && savedInstanceState == null) {
                mNewId = Long.parseLong(IncidentData.insert(getContentResolver(), "New Event").getLastPathSegment());
            } else {
                mNewId = getIntent().getLongExtra("IncidentId", 0);
            }

            incidentDescription = (EditText) findViewById(R.id.incidentDescription);
            // Leaves 44 pixels of the screen width as margin for the picture preview.
            mPicWidth = BitmapHelper.getScreenWidth(mContext) - 44;
            mLocView = (TextView) findViewById(R.id.iLocationSet);

            FloatingActionButton saveIncident = (FloatingActionButton) findViewById(R.id.save_tag_button);
            TextView info = (TextView) findViewById(R.id.iInfo);
            info.setText(new AccountHelper(mContext).getActiveShareGroupName());
            setTitle("Create New Event");

            // Shows the best last known position at once, before any live GPS fix arrives.
            setLocation();

            startLocListen();
            addDescriptionListener();

            ImageButton iButton = (ImageButton) findViewById(R.id.incidentSpeak);
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            mVoiceListener = new VoiceListener(incidentDescription, iButton);
            mRecognizer.setRecognitionListener(mVoiceListener);

            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked; if it is off, the user is offered the location
            // settings screen.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showGPSPrompt();
            }
            // The fragment receives the list holding the main tag and its children; on a restore
            // it is replaced by the instance the fragment manager already holds.
            mWidgetFormFragment = WidgetFormFragment.newInstance(mAllTags);
            saveIncident.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAndSend();
                }
            });

            // Adding the fragment only on a fresh start avoids a second copy, because the fragment
            // manager restores the first one itself.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_custom, mWidgetFormFragment).commit();
            } else {
                mWidgetFormFragment = (WidgetFormFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout_custom);
            }
            // A picture handed on by TakePhotoActivity is taken as a camera result.
            rotateXDegrees = intent.getIntExtra(TakePhotoActivity.CAMERA_PIC_ORIENTATION_FOR_UPLOAD, 0);
            mImagePath = intent.getStringExtra(TakePhotoActivity.CAMERA_PIC_URI_FOR_UPLOAD);
            // Routes the handed-over picture through the normal camera-result path; data is null,
            // so that path reads the picture from mImagePath.
            if (mImagePath != null) onActivityResult(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, RESULT_OK, null);
        }
    }

    /**
     * Looks the main tag up again by its server id and adds that copy to the form, using the
     * values the fragment returns for mTag with a null message-tag id; each call adds one more
     * copy of the main tag.
     */
    public void addTag() {
        if (mTag != null) {
            Tag newTag = mTagProcessor.findByServerId(mTag.getServerId());
            mWidgetFormFragment.addTag(newTag, mWidgetFormFragment.getTagValues(mTag, null));
            mAllTags.add(newTag);
        } else {
            Toast.makeText(mContext, "Couldn't add a new tag", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tag_short, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button behaves like back and goes through the discard logic.
        boolean success = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onCancelButton(null);
                break;
            case R.id.action_extra_tags:
                addTag();
                break;

            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }


    /**
     * The Done action hides the soft keyboard and is consumed; any other editor action returns
     * false and keeps its default behaviour.
     */
    public void addDescriptionListener() {
        final EditText editText = (EditText) findViewById(R.id.incidentDescription);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Index 0 holds latitude and index 1 longitude; the region lookup runs only while the
     * description is still empty, so typed text is never replaced.
     */
    private void setLatLong(float[] latLong) {
        ((TextView) findViewById(R.id.latLabelId)).setText("Lat: ");
        ((TextView) findViewById(R.id.longLabelId)).setText("Long: ");
        ((TextView) findViewById(R.id.latId)).setText(Float.toString(latLong[0]));
        ((TextView) findViewById(R.id.longId)).setText(Float.toString(latLong[1]));
        mLatitude = latLong[0];
        mLongitude = latLong[1];
        if (incidentDescription.getText().toString().isEmpty())
            getRegionUserAsync(latLong[0], latLong[1]);
    }

    /**
     * Computed once and cached in mLocation, which onLocationChanged also updates; enabled
     * providers are scanned from last to first, keeping the last-known fix that
     * LocationHelper.isBetterLocation prefers; returns null when no provider has a fix.
     */
    private Location getLocation() {
        if (mLocation == null) {
            Location bestLocation = null;
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            List<String> providerList = lm.getProviders(true);
            for (int i = providerList.size() - 1; i >= 0; i--) {
                if (LocationHelper.isBetterLocation(lm.getLastKnownLocation(providerList
                        .get(i)), bestLocation)) {
                    bestLocation = lm.getLastKnownLocation(providerList.get(i));
                }
            }
            mLocation = bestLocation;
        }
        return mLocation;
    }

    private void showGPSPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("CSaw needs GPS to set your Lat Lng coordinates.");
        builder.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Request code 0 matches neither picture case in onActivityResult, so returning
                // from the settings screen changes no picture state there.
                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        });
        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Does nothing when no last-known fix exists, which leaves the coordinates at zero until a
     * live fix arrives.
     */
    public void setLocation() {
        float[] gps = new float[2];
        Location l = getLocation();
        if (l != null) {
            gps[0] = (float) l.getLatitude();
            gps[1] = (float) l.getLongitude();
            setLatLong(gps);
        }
    }

    /**
     * Looks up a region name off the UI thread; the floats are boxed into an Object array and cast
     * back to Float in doInBackground.
     */
    public void getRegionUserAsync(float lat, float lng) {
        //need to get region name from lat & lng
        new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... objects) {
                IncidentActions actions = new IncidentActions(getApplicationContext());
                return actions.getRegion((Float) objects[0], (Float) objects[1]);
            }

            @Override
            protected void onPostExecute(String result) {
                // Null or empty results are ignored; for a result R, the description becomes "R, "
                // with the cursor at its end, but only if it is still empty when the answer
                // arrives.
                if (result != null && !result.isEmpty()) {
                    region = result;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (incidentDescription.getText().toString().isEmpty()) {
                                incidentDescription.setText(region + ", ");
                                incidentDescription.requestFocus();
                                incidentDescription.setSelection(incidentDescription.getText().length());
                            }
                        }
                    });
                }
            }
        }.execute(lat, lng);
    }

    /**
     * A second tap stops an active recognition. Requests use en-GB and the free-form model, allow partial results and
     * return at most 2 matches.
     */
    public void onSpeak(View view) {
        // Reads the listening flag kept by VoiceListener, which also receives the recognized text
        // for the description field.
        if (mVoiceListener.isIsListening()) {
            mRecognizer.stopListening();
        } else {
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                    this.getClass().getPackage().getName());
            // Any exception from starting the recognizer is shown as a toast instead of ending the
            // activity.
            try {
                mRecognizer.startListening(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Error initializing speech to text engine.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * PhotoHandler returns the target path before the camera runs; onActivityResult reads it back
     * from mImagePath when the result arrives.
     */
    public void onCameraButton() {
        mImagePath = PhotoHandler.callCameraIntent(this, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Opens the gallery picker; the chosen image is resolved to a file path in onActivityResult.
     */
    public void onAttachButton() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, ATTACH_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    public void onAddImage(View view) {
        final CharSequence[] options = {"Take Photo", "Pick from Gallery", "Cancel"};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(CreateTagShortActivity.this);
        // Choices are matched by their label text, so changing a label in options means changing
        // the matching comparison too.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Pick from Gallery")) {
                    onAttachButton();
                } else if (options[item].equals("Take Photo")) {
                    onCameraButton();
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Saves the picture URI, incident id and tag, so that a recreated activity keeps editing the
     * same incident row.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (cameraPicUri != null) {
            savedInstanceState.putString(PHOTO_URI_STATE, cameraPicUri.toString());
        }
        savedInstanceState.putInt(ROTATE_X_DEGREES_STATE, rotateXDegrees);
        savedInstanceState.putLong(NEW_ID_STATE, mNewId);
        savedInstanceState.putString(TAG_LABEL, mTagLabel);
        savedInstanceState.putSerializable(ARG_TAG, mTag);

    }

    /**
     * Runs after onCreate, so on a recreate the incident id that onCreate read from the intent is
     * replaced by the saved one.
     */
    @Override
    public void onRestoreInstanceState(
            Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(PHOTO_URI_STATE)) {
            cameraPicUri = Uri.parse(savedInstanceState.getString(PHOTO_URI_STATE));
        }
        rotateXDegrees = savedInstanceState.getInt(ROTATE_X_DEGREES_STATE);
        mNewId = savedInstanceState.getLong(NEW_ID_STATE);
        mTagLabel = savedInstanceState.getString(TAG_LABEL);
        mTag = (Tag) savedInstanceState.getSerializable(ARG_TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result touches the picture; a cancel clears mImagePath, and any other
        // result code leaves it as it is.
        if (resultCode == RESULT_OK) {
            Uri picUri = null;
            switch (requestCode) {
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                    // A path prepared before the camera ran takes precedence; otherwise the URI
                    // returned in data is used and its path kept.
                    if (mImagePath != null) {
                        picUri = Uri.parse(mImagePath);
                    } else {
                        if (data != null) {
                            picUri = data.getData();
                            mImagePath = picUri.getPath();
                        }
                    }
                    cameraPicUri = picUri;
                    break;
                case ATTACH_IMAGE_ACTIVITY_REQUEST_CODE:
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (cursor.getString(columnIndex) != null) {
                            mImagePath = "file://" + cursor.getString(columnIndex);
                            picUri = Uri.parse(mImagePath);
                            cameraPicUri = picUri;
                        } else {
                            Toast.makeText(this, "Please use different Gallery", Toast.LENGTH_SHORT).show();
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
            }

            // Decodes the picture scaled to mPicWidth and makes the preview visible.
            if (mImagePath != null) {
                ImageView display = (ImageView) findViewById(R.id.iAttachButton);
                display.setVisibility(View.VISIBLE);
                photo = BitmapHelper.readBitmap(picUri, mPicWidth);
                display.setImageBitmap(photo);
            }

        } else if (resultCode == RESULT_CANCELED) {
            mImagePath = null;
        }

        // Every result, including cancels, is also passed to the form fragment, so it can handle
        // results for its own requests.
        mWidgetFormFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for GPS fixes at most every 2000 ms and only after 5 m of movement, if either location
     * permission is granted; registering the same listener again replaces the earlier request, so
     * the calls from onCreate and onResume do not stack.
     */
    private void startLocListen() {
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 5, this);
        }
    }

    /**
     * Unregisters with the same permission check used when registering.
     */
    private void stopLocListen() {
        if (mLocationManager != null &&
                (ContextCompat.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(mContext, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Stops GPS updates while the screen is not in the foreground; onResume registers again.
     */
    @Override
    public void onPause() {
        stopLocListen();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startLocListen();
    }

    /**
     * Releases the speech recognizer, which stays null when onCreate took the shot hand-off.
     */
    @Override
    protected void onDestroy() {
        if (mRecognizer != null) {
            mRecognizer.destroy();
        }
        super.onDestroy();
    }

    /**
     * For each tag in the form, inserts a message-tag row that links the tag to incident mNewId,
     * takes the new row id from the last segment of the returned URI, and saves that tag's field
     * values under it.
     */
    public void onUpload() {
        List<Tag> tags = mWidgetFormFragment.getTags();
        for (Tag tag : tags) {
            ContentValues values = new ContentValues();
            values.put("tagId", tag.getId());
            values.put("messageId", mNewId);
            values.put("syncStatus", "upload");
            Uri messageUri = getContentResolver().insert(MESSAGE_TAG_CONTRACT.CONTENT_URI, values);
            Long messageTagId = Long.parseLong(messageUri.getLastPathSegment());
            WizardActivity.saveTagValues(getContentResolver(), mWidgetFormFragment.getTagValues(tag, messageTagId));
            Toast.makeText(this, "Tag added to the event", Toast.LENGTH_SHORT).show();
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Inserts the values in list order and returns their new row ids in the same order.
     */
    private List<Long> insertTagValues(List<TagValue> tagValues) {
        List<Long> id = new ArrayList<Long>();
        for (TagValue tagValue : tagValues) {
            id.add(insertTagValue(tagValue));
        }
        return id;
    }

    /**
     * Builds one tag-value row marked for upload; the new row id is parsed from the last segment
     * of the inserted row's URI.
     */
    private Long insertTagValue(TagValue tagValue) {
        ContentValues values = new ContentValues();
        values.put("messageTagId", tagValue.getMessageTagId());
        values.put("value", tagValue.getValue());
        values.put("tagFieldId", tagValue.getTagFieldId());
        values.put("syncStatus", "upload");
        Uri messageUri = getContentResolver().insert(TAG_VALUE_CONTRACT.CONTENT_URI, values);
        return Long.parseLong(messageUri.getLastPathSegment());
    }

    public void onSaveButton(View view) {
        saveAndSend();
    }

    /**
     * saveOnly must run before onUpload, which finishes the activity; the success toast appears
     * only when exactly one incident row was updated.
     */
    public void saveAndSend() {
        int count = saveOnly();
        onUpload();
        Log.d(TAG, "Count: " + count);
        if (count == 1) {
            Toast.makeText(mContext, "Event saved and will be loaded to Cmore", Toast.LENGTH_LONG)
                    .show();
        }
        IncidentData.syncNow(mContext);
        finish();
    }

    /**
     * Returns the number of incident rows updated; an empty description is first filled in and
     * written back to the field.
     */
    public int saveOnly() {
        AccountHelper ah = new AccountHelper(this);
        ContentValues values = new ContentValues();
        EditText editText = (EditText) findViewById(R.id.incidentDescription);
        if (editText.getText().toString().isEmpty()) {
            // Title order: the name of the incident's first tag, else mTagLabel, else "Event" when
            // no incident row is found for mNewId.
            Incident event = new IncidentProcessor(this).findById(mNewId);
            String title;
            if (event != null) {
                Tag tag = event.firstTag(this);
                if (tag != null) {
                    title = tag.getName();
                } else
                    title = mTagLabel;
            } else {
                title = "Event";
            }
            editText.setText(title);
        }
        values.put("description", editText.getText().toString());
        values.put("picUrl",
                cameraPicUri != null ? cameraPicUri.toString() : null);
        values.put("ownerGroupId", ah.getActiveShareGroupId());

        // When no Location object is available the accuracy and altitude fall back to 0; altitude
        // is rounded to whole meters, for example 1402.6 becomes 1403.
        if ((mLatitude != 0) && (mLongitude != 0)) {
            Float accF = 0.0f;
            Long altL = 0l;
            Location loc = getLocation();
            if (loc != null) {
                accF = loc.getAccuracy();
                altL = Math.round(loc.getAltitude());
            }
            values.put("latitude", Float.toString(mLatitude));
            values.put("longitude", Float.toString(mLongitude));
            values.put("accuracy", accF.toString());
            values.put("altitude", altL.toString());
        }
        // Local time with no zone or milliseconds; the same format is used for the picture
        // comment's time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        values.put("timestamp", sdf.format(new Date()));
        values.put("syncStatus", "upload");

        int count = IncidentData.update(mResolver, mNewId, values);
        Log.d(TAG, "Updated ?: " + count);

        // A picture is also stored as a comment row holding the picture URI, with empty text, tied
        // to the same incident.
        if (cameraPicUri != null) {
            CommentData.insert(getContentResolver(), "", mNewId, 0l, cameraPicUri.toString(), sdf.format(new Date()));
        }
        return count;
    }

    /**
     * Back goes through the same discard check as the cancel button.
     */
    @Override
    public void onBackPressed() {
        onCancelButton(null);
    }

    /**
     * An empty description discards the event without asking. Otherwise a non-cancelable dialog
     * asks first. On a first run both paths remove only the local placeholder incident row.
     */
    public void onCancelButton(View view) {
        if (TextUtils.isEmpty(incidentDescription.getText().toString())) {
            // On a first run the placeholder row exists only because of this screen, so it is
            // removed; otherwise the incident row is left in place.
            if (mFirstRun) IncidentData.deleteLocal(mResolver, mNewId);
            Toast.makeText(mContext, "Event discarded", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Ask the user if they want to quit
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Delete Event");

            alertDialogBuilder
                    .setMessage("Do you want to discard the Event?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (mFirstRun) IncidentData.deleteLocal(mResolver, mNewId);
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                            return;
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Accepts only fixes that LocationHelper judges better than the current one and caches
        // them, so later getLocation calls return this fix.
        if (location != null && LocationHelper.isBetterLocation(location, mLocation)) {
            mLocation = location;
            float[] gps = new float[]{(float) location.getLatitude(), (float) location.getLongitude()};
            setLatLong(gps);
            // Accuracy is shown rounded to whole meters, for example 7.6 shows as 8.
            mLocView.setText
                    (String.format(getResources().getString(R.string.accuracy),
                            Math.round(location.getAccuracy()))); //$NON-NLS-1$
        }
    }

    /**
     * Required by LocationListener; provider status changes need no handling here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Lets the inner adapter reach the enclosing activity, since its own mContext field hides the
     * outer one.
     */
    public CreateTagShortActivity getActivity(){
        return this;
    }

    public Context getContext(){
        return this;
    }

    /**
     * Adapter showing tag field lookups with their icons.
     */
    public class TaglookupsAdapter extends ArrayAdapter<TagFieldLookup> {
        /**
         * The inflater, context and layout id are fixed at construction, and every row uses this
         * one layout.
         */
        private final LayoutInflater mInflater;
        private final Context mContext;
        private final int mResource;

        public TaglookupsAdapter(Context context, List<TagFieldLookup> objects) {
            super(context, R.layout.layout_tagfield_lookup, objects);
            mInflater = LayoutInflater.from(context);
            mContext = context;
            mResource = R.layout.layout_tagfield_lookup;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Routes every row through createViewFromResource with the fixed lookup layout.
            return createViewFromResource(mInflater, position, convertView, parent, mResource);
        }

        private View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent,
                                            int resource) {
            View view;
            TextView text;
            ImageView icon;

            // Reuses a recycled row view when one is given, and inflates a new one only otherwise.
            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            try {
                text = (TextView) view.findViewById(R.id.tag_field_lookup_title);
                icon = (ImageView) view.findViewById(R.id.tag_field_lookup_icon);
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            TagFieldLookup item = getItem(position);
            text.setText(item.getValue());
            String filePath = item.getPicUrl();

            // With no picture URL the icon is downloaded in the background and the image view is
            // not set on this pass, so a recycled row keeps its old icon until the row is drawn
            // again.
            if (filePath == null) {
                TagHelper.downloadIconAsync(item, getActivity());
            } else {
                try {
                    if (filePath.startsWith("file")) {
                        File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                        Bitmap image = BitmapHelper.readBitmap(Uri.fromFile(imgFile), 140);
                        icon.setImageBitmap(image);
                    } else {
                        icon.setImageDrawable(ContextCompat
                                .getDrawable(getActivity(), csir.cmore.lib.R.drawable.no_image));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to load image");
                    e.printStackTrace();
                }
            }

            return view;
        }
    }

}
