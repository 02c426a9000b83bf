/*
 * Collects one incident event (a description that is typed or dictated, an optional picture or
 * file, a GPS position and a share group) and writes it into a local incident row that exists from
 * the moment the screen opens. onCreate reuses a row id from the intent or saved state, or inserts
 * a placeholder row. A shared image is copied and previewed in onCreate, while camera, gallery and
 * file-picker results meet in onActivityResult, which sets mediaUri and redraws the preview. GPS
 * updates run from onResume to onPause and feed setLatLong, which can prefill an empty description
 * with a region fetched in the background. saveAndSend sets mIsSaving before finishing, which
 * keeps onPause and onDestroy from deleting the row as they do on any other finish.
 */
package csir.cmore.saw;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.network.IncidentActions;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.LocationHelper;
import csir.cmore.lib.support.VoiceListener;
import csir.cmore.saw.wizard.WizardActivity;
import csir.cmore.sync.R;
import csir.cmore.sync.support.PhotoHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Implements LocationListener itself, so startLocListen registers this instance for GPS updates
 * and stopLocListen removes the same instance.
 */
public class CreateIncidentActivity extends FragmentActivity implements LocationListener {

    private static final String TAG = CreateIncidentActivity.class.getSimpleName();
    private static final String LOCATION_SET = "Location set by GPS";
    /**
     * Bundle keys written by onSaveInstanceState; MEDIA_URI holds the media path string and
     * PHOTO_URI_STATE holds mediaUri as a string.
     */
    private static final String NEW_ID_STATE = "CreateIncidentActivity.newId";
    private static final String MEDIA_URI = "CreateIncidentActivity.mMediaUri";
    private static final String PHOTO_URI_STATE = "CreateIncidentActivity.photoUri";
    private static final String ROTATE_X_DEGREES_STATE = "CreateIncidentActivity.rotateXDegrees";
    /**
     * Request codes that onActivityResult switches on; the GPS settings screen is started with
     * code 0, which matches no case and only reaches the shared preview step.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3;
    private static final int ATTACH_FILE_ACTIVITY_REQUEST_CODE = 2;
    private static final int ATTACH_IMAGE_ACTIVITY_REQUEST_CODE = 1;

    private Context mContext;
    /**
     * Decoded preview bitmap, read again from mediaUri at mPicWidth each time the attachment
     * changes or state is restored.
     */
    private Bitmap photo = null;
    /**
     * The single attachment of the incident; saveOnly stores it as picUrl and also adds a comment
     * row for it, so a null here saves no media.
     */
    private Uri mediaUri = null;
    /**
     * Media path set before the camera opens (or passed in by TakePhotoActivity), so the capture
     * result can rebuild mediaUri even when the result intent carries no data; a cancelled result
     * clears it.
     */
    private String mMediaPath;
    /**
     * Orientation passed in by TakePhotoActivity; here it is only kept across recreation.
     */
    private int rotateXDegrees = 0;
    /**
     * Row id of the incident being edited; 0 means no row yet, and onCreate then inserts one, so
     * the field is never 0 after onCreate.
     */
    private Long mNewId = null;
    private ContentResolver mResolver;
    /**
     * Best fix seen so far; once non-null, getLocation returns it without asking the providers
     * again, and onLocationChanged replaces it only with a preferred fix.
     */
    private Location mLocation = null;
    private LocationManager mLocationManager = null;

    /**
     * Preview target width; onCreate replaces the default with the screen width minus 44, for
     * example 1080 becomes 1036.
     */
    private int mPicWidth = 440;
    /**
     * Set only by saveAndSend after an update of exactly one row; it is the sole thing that stops
     * a finishing screen from deleting its row.
     */
    private boolean mIsSaving = false;

    /**
     * A value of exactly 0 means no fix; saveOnly writes coordinates only when both are nonzero.
     */
    private float mLatitude = 0;
    private float mLongitude = 0;
    private TextView mLocView = null;

    private SpeechRecognizer mRecognizer;
    private VoiceListener mVoiceListener;

    private AccountHelper mAccountHelper;

    /**
     * Also looked up again by id in addDescriptionListener and saveOnly; both find this same view.
     */
    EditText incidentDescription = null;


    /**
     * Lombok rethrows checked exceptions from the body without a throws clause; the copy loop
     * below catches only FileNotFoundException, so another IOException leaves onCreate.
     */
    @SneakyThrows
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_incident);

        mContext = this;
        mAccountHelper = new AccountHelper(mContext);

        mResolver = getContentResolver();
        // Must run before any preview is decoded, because the shared-image, camera and restore
        // paths below all read mPicWidth.
        mPicWidth = BitmapHelper.getScreenWidth(mContext)-44;

        // new incident
        // check intent
        Intent intent = getIntent();
        // An ACTION_SEND intent with an image type is handled before the row id is resolved; its
        // picture is copied and shown at once.
        String action = intent.getAction();
        // intent from media
        if (action != null && action.equals(android.content.Intent.ACTION_SEND)) {
            String type = intent.getType();

            if (type.startsWith("image/")) {
                Uri incomingUri = (Uri) intent
                        .getParcelableExtra(Intent.EXTRA_STREAM);
                if (incomingUri != null) {
                    // paste into cache directory
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = getContentResolver().openInputStream(incomingUri);
                        // The cache file name comes from the current millisecond, so each share
                        // writes its own file, and mediaUri then points to a local file instead of
                        // the sender's content URI.
                        File file = new File(getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
                        out = new FileOutputStream(file);

                        try {
                            // Transfer bytes from in to out
                            byte[] buf = new byte[4096];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                            out.flush();
                        } finally {
                            try {
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Uri.parse on a plain path gives a URI without a scheme whose path is the
                        // file path, and that is what the preview decoder gets.
                        mMediaPath = file.getPath();
                        mediaUri = Uri.parse(mMediaPath);
                        photo = BitmapHelper.readBitmap(mediaUri, mPicWidth);
                        ImageView imgView = (ImageView) findViewById(R.id.imageView);
                        // A decoded bitmap is shown and the tap hint hidden; when decoding gives
                        // null the generic attachment icon is shown instead, and the same branch
                        // recurs after restore and in onActivityResult.
                        if(photo != null) {
                            imgView.setVisibility(View.VISIBLE);
                            imgView.setImageBitmap(photo);
                            TextView tapInstruct = (TextView)findViewById(R.id.iTapImageText);
                            tapInstruct.setVisibility(View.GONE);
                        }else {
                            imgView.setImageResource(R.drawable.ic_attach_file_black);
                        }
                    }
                    catch(FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    finally {
                        // The input stream is closed here whether or not the copy succeeded; a
                        // close error is ignored.
                        if (in != null)
                            try {
                                in.close();
                            } catch (IOException e) {
                                //ignore
                            }
                    }
                }
            }
        }

        // Saved state takes priority over the IncidentId extra, so a recreated screen keeps
        // editing the same row instead of inserting a second one.
        mNewId = intent.getLongExtra("IncidentId", 0);
        if (savedInstanceState != null && savedInstanceState.containsKey(NEW_ID_STATE))
            mNewId = savedInstanceState.getLong(NEW_ID_STATE);

        // With no row yet, a placeholder row is inserted and its id is the last URI segment, for
        // example a URI ending in /42 gives 42.
        if (mNewId.equals(0L)) {
            Uri incidentUri = IncidentData.insert(getContentResolver(), "New incident");
            mNewId =  Long.parseLong(incidentUri.getLastPathSegment());
        }
        // A picture handed on by TakePhotoActivity is taken as a camera result.
        rotateXDegrees = intent.getIntExtra(TakePhotoActivity.CAMERA_PIC_ORIENTATION_FOR_UPLOAD, 0);
        mMediaPath = intent.getStringExtra(TakePhotoActivity.CAMERA_PIC_URI_FOR_UPLOAD);
        // Calling onActivityResult directly with a null intent works because the capture case uses
        // mMediaPath first and never touches the intent when the path is set.
        if (mMediaPath != null) onActivityResult(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, RESULT_OK, null);

        // Location Data
        mLocView =  (TextView) findViewById(R.id.iLocationSet);
        incidentDescription = (EditText) findViewById(R.id.incidentDescription);

        // Date Data
        TextView iInfo = (TextView) findViewById(R.id.iInfo);
        // Shows today as day, full month name and four-digit year in the default locale; this
        // label is for display only, and saveOnly formats its own timestamp.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
        String formattedDate = simpleDateFormat.format(new Date());
        iInfo.setText(formattedDate);

        addDescriptionListener();

        // voice listen
        ImageButton iButton = (ImageButton) findViewById(R.id.incidentSpeak);
        // Created once per screen and released in onDestroy; onSpeak starts and stops listening on
        // it, and results go to the VoiceListener given the description field and the speak
        // button.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mVoiceListener = new VoiceListener( incidentDescription , iButton);
        mRecognizer.setRecognitionListener(mVoiceListener);

        // The StartWizard extra opens the tagging wizard immediately through the same path as the
        // tag button.
        boolean startWizard = intent.getBooleanExtra("StartWizard", false);
        if (startWizard)
            onTagButton(null);

        LocationManager m = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = m.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // The prompt only offers the settings screen; onResume requests GPS updates whether or not
        // the user enables the provider.
        if (!enabled)
            showGPSPrompt();

        // A stored description is shown unless it is empty or one of the placeholders "New
        // incident" and "Event", so a placeholder never appears as user text and never stops the
        // region prefill, which needs an empty field.
        Incident existing = IncidentData.getIncident(this, mNewId);
        if ((existing != null) && !TextUtils.isEmpty(existing.getDescription()) &&
                (!existing.getDescription().equals("New incident")) &&
                (!existing.getDescription().equals("Event")))
                this.incidentDescription.setText(existing.getDescription());

        // Names and ids are parallel arrays, and the spinner position indexes both, so they must
        // keep the same order and length.
        final List<String> shareGroups = Arrays.asList(mAccountHelper.getShareGroupNames());
        final Spinner sGroup = (Spinner) findViewById(R.id.iShareGroupText);
        final View sGroupPost = findViewById(R.id.iShareGroupPost);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, shareGroups);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sGroup.setAdapter(adapter);
        String groupName = mAccountHelper.getActiveShareGroupName();
        sGroup.setSelection(shareGroups.indexOf(groupName));

        // The Private group shows the extra post view; the selection listener keeps that view in
        // step on later changes.
        if((groupName != null) && groupName.equals("Private")){
            sGroupPost.setVisibility(View.VISIBLE);
        }

        sGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Name and id are taken from the same index so the active group stays matched, and
                // then IncidentData.updateWidget is called with the new selection.
                mAccountHelper.setActiveShareGroupName(shareGroups.get(i));
                mAccountHelper.setActiveShareGroupId(
                        mAccountHelper.getShareGroupIds()[i]);

                if((shareGroups.get(i) != null) && shareGroups.get(i).equals("Private")){
                    sGroupPost.setVisibility(View.VISIBLE);
                }else{
                    sGroupPost.setVisibility(View.GONE);
                }


                IncidentData.updateWidget(mContext);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    /**
     * Enable GPS opens the system location settings with request code 0, which onActivityResult
     * does not act on; No Thanks only closes the dialog.
     */
    private void showGPSPrompt(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("CSaw needs GPS to set your Lat Lng coordinates.");
        builder.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                final Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(i, 0);
            }
        });
        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for GPS fixes no more often than every 2000 ms and only after 5 metres of movement,
     * delivered to onLocationChanged; onResume calls it every time the screen returns.
     */
    private void startLocListen() {
        mLocationManager =
                (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 2000, 5, this);
    }

    /**
     * The null check covers a stop before any start; removeUpdates takes this same listener
     * instance.
     */
    private void stopLocListen() {
        if (null != mLocationManager)
            mLocationManager.removeUpdates(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the media and incident state
        if(mediaUri != null)
            savedInstanceState.putString(PHOTO_URI_STATE, mediaUri.toString());
        if(mMediaPath != null)
            savedInstanceState.putString(MEDIA_URI, mMediaPath);
        savedInstanceState.putInt(ROTATE_X_DEGREES_STATE, rotateXDegrees);
        savedInstanceState.putLong(NEW_ID_STATE, mNewId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Get back restored data here
        if (savedInstanceState.containsKey(PHOTO_URI_STATE))
            mediaUri = Uri.parse(savedInstanceState.getString(PHOTO_URI_STATE));
        // When both keys are present, the path wins: mediaUri is rebuilt from mMediaPath and
        // replaces the URI restored just above.
        if (savedInstanceState.containsKey(MEDIA_URI)) {
            mMediaPath = savedInstanceState.getString(MEDIA_URI);
            mediaUri = Uri.parse(mMediaPath);
        }
        if (mediaUri != null) {
            ImageView imgView =
                    (ImageView) findViewById(R.id.imageView);
            photo = BitmapHelper.readBitmap(mediaUri, mPicWidth);
            if(photo != null) {
                imgView.setVisibility(View.VISIBLE);
                imgView.setImageBitmap(photo);
                TextView tapInstruct = (TextView)findViewById(R.id.iTapImageText);
                tapInstruct.setVisibility(View.GONE);
            }else{
                imgView.setImageResource(R.drawable.ic_attach_file_black);
            }
        }
        // getInt falls back to 0 if the key is missing, which matches the field's default.
        rotateXDegrees = savedInstanceState.getInt(ROTATE_X_DEGREES_STATE);
        mNewId = savedInstanceState.getLong(NEW_ID_STATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_incident, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onCancelButton(item.getActionView());
                break;
            case R.id.action_save:
                saveAndSend();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Hides the soft keyboard when the description's "done" action is pressed.
     */
    public void addDescriptionListener () {
        EditText editText = (EditText) findViewById(R.id.incidentDescription);
        editText.setOnEditorActionListener (new EditText.OnEditorActionListener () {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Index 0 is latitude and index 1 longitude; the values are shown, stored for saveOnly and,
     * while the description is still empty, used to start a region lookup, so several better fixes
     * can start several lookups.
     */
    private void setLatLong(float[] latLng) {
        TextView latLabel = (TextView)findViewById(R.id.latLabelId);
        latLabel.setText("Lat: ");
        TextView longLabel = (TextView)findViewById(R.id.longLabelId);
        longLabel.setText("Long: ");

        TextView latV = (TextView)findViewById(R.id.latId);
        latV.setText(Float.toString(latLng[0]));
        TextView longV = (TextView)findViewById(R.id.longId);
        longV.setText(Float.toString(latLng[1]));

        mLatitude = latLng[0];
        mLongitude = latLng[1];

        if(incidentDescription.getText().toString().isEmpty())
            getRegionUserAsync(latLng[0], latLng[1]);
    }

    /**
     * Static, so the last region found is shared by every instance of this screen; it is only read
     * back inside the callback below.
     */
    private static String region;
    /**
     * The floats are boxed into the Object varargs and cast back in doInBackground; the network
     * lookup runs off the main thread, and onPostExecute fills the field only if it is still empty
     * then, so text typed meanwhile is kept.
     */
    public void getRegionUserAsync(float latitude, float longitude){
        new AsyncTask<Object, Void, String>() {

            @Override
            protected String doInBackground(Object... objects) {
                IncidentActions ia = new IncidentActions(getApplicationContext());
                return ia.getRegion((float)objects[0], (float)objects[1]);
            }

            @Override
            protected void onPostExecute(String result) {

                if((result != null) && !result.isEmpty()){
                    region = result;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For a result of "Northfield", the field becomes "Northfield, " with
                            // focus and the cursor placed at the end, ready for the user to
                            // continue typing.
                            if(incidentDescription.getText().toString().isEmpty()){
                                incidentDescription.setText( region + ", ");
                                incidentDescription.requestFocus();
                                incidentDescription.setSelection(incidentDescription.getText().length());
                            }

                        }
                    });
                }
            }
        }.execute(latitude, longitude);
    }

    /**
     * Considers only enabled providers, walks them from last to first and keeps any last-known fix
     * that LocationHelper prefers over the current pick, starting from null; the result is cached
     * in mLocation and may be null.
     */
    private Location getLocation() {
        if (null==mLocation) {
            Location nLoc = null;
            //get the location manager
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);
            //find out the best last known location ..
            for (int i=providers.size()-1; i>=0; i--) {
                if (LocationHelper.isBetterLocation(locationManager.getLastKnownLocation(providers.get(i)), nLoc)) {
                    nLoc = locationManager.getLastKnownLocation(providers.get(i));
                }
            }
            mLocation = nLoc;
        }
        return mLocation;
    }

    /**
     * Fills the coordinates from the cached or last-known fix so a gallery attachment has a
     * position without waiting for GPS; with no fix it does nothing.
     */
    public void setLocation() {
        // use the best last known position if there is one
        float[] floats = new float[2];

        android.location.Location l = getLocation();
        if(l != null) {
            floats[0] = (float) l.getLatitude();
            floats[1] = (float) l.getLongitude();
            setLatLong(floats);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result other than OK returns before the switch; only a cancel clears mMediaPath,
        // so a cancelled capture leaves no stale path for the next save or capture.
        if (resultCode != RESULT_OK) {
            if (resultCode == RESULT_CANCELED)
                mMediaPath = null;
            return;
        }
        switch (requestCode) {
            case ATTACH_IMAGE_ACTIVITY_REQUEST_CODE:
                setLocation();
                Uri selectedImage = intent.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    // A picker that supplies no file path leaves mediaUri unchanged and only shows
                    // a toast.
                    if (picturePath!=null) {
                        mMediaPath = "file://"+cursor.getString(columnIndex);
                        mediaUri = Uri.parse(mMediaPath);
                    } else {
                        Toast.makeText(this, "Please use different Gallery", Toast.LENGTH_SHORT).show();
                    }
                }
                finally {
                    if (null!=cursor) {
                        cursor.close();
                    }
                }
                break;
            case ATTACH_FILE_ACTIVITY_REQUEST_CODE:
                // onAttachFileButton asks for single selection, so normally the else branch runs;
                // in multiple mode each item overwrites mediaUri and only the last one is kept.
                boolean multiple = intent.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                if (multiple) {
                    // For JellyBean and above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ClipData clip = intent.getClipData();

                        if (clip != null) {
                            for (int i = 0; i < clip.getItemCount(); i++) {
                                Uri uri = clip.getItemAt(i).getUri();
                                mediaUri = uri;
                            }
                        }
                    }
                    // For Ice Cream Sandwich
                    else {
                        ArrayList<String> paths = intent.getStringArrayListExtra
                                (FilePickerActivity.EXTRA_PATHS);

                        if (paths != null) {
                            for (String path: paths) {
                                Uri uri = Uri.parse(path);
                                mediaUri = uri;
                            }
                        }
                    }

                } else {
                    // Converts the picker's URI into a file URI so that the size check below can
                    // read its path.
                    mediaUri = Uri.fromFile(Utils.getFileForUri(intent.getData()));
                    //uri points on the selected file
                }

                // Check the file size - warn above 10MB
                final TextView tapInstruct = (TextView)findViewById(R.id.iTapImageText);
                tapInstruct.setVisibility(View.GONE);
                File file = new File(mediaUri.getPath());
                // Bytes are divided by 1024 twice, so 15,728,640 bytes gives 15.0 and shows the
                // warning, while exactly 10.0 does not; the message prints the raw double.
                double fileSizeInMB = file.length() / 1024.0 / 1024.0;

                if(fileSizeInMB > 10){

                    // The dialog does not block. The preview below is drawn with this URI before
                    // either button is pressed, and "Cancle" clears mediaUri and the preview afterwards.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setTitle("Warning")
                            .setMessage("Attachment file size is "+ (fileSizeInMB ) + " MB large")
                            .setPositiveButton("Continue",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // drop the attachment and show the tap hint again
                                    dialog.dismiss();
                                    mediaUri = null;
                                    ((ImageView) findViewById(R.id.imageView)).setImageDrawable(null);

                                    tapInstruct.setVisibility(View.VISIBLE);
                                }
                            });

                    // Create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();


                }

                break;

            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                // Prefers the path stored before the camera opened or passed in by
                // TakePhotoActivity; otherwise it takes the result intent's data and its path, and
                // with neither one mediaUri keeps its previous value.
                if(mMediaPath != null)
                    mediaUri = Uri.parse(mMediaPath);
                else
                if(intent != null) {
                    mediaUri = intent.getData();
                    mMediaPath = mediaUri.getPath();
                }
                break;
        }

        // Shared preview step for every request code, so an unchanged mediaUri is simply redrawn.
        if (mediaUri != null) {
            ImageView imgView =
                    (ImageView) findViewById(R.id.imageView);
            photo = BitmapHelper.readBitmap(mediaUri, mPicWidth);
            if(photo != null) {
                imgView.setVisibility(View.VISIBLE);
                imgView.setImageBitmap(photo);
                TextView tapInstruct = (TextView)findViewById(R.id.iTapImageText);
                tapInstruct.setVisibility(View.GONE);
            }else{
                imgView.setImageResource(R.drawable.ic_attach_file_black);
            }
        }

    }

    public void onCameraButton(View view) {
        // The path is stored before the camera activity returns, and the MEDIA_URI state key keeps
        // it if the screen is recreated in the meantime.
        mMediaPath = PhotoHandler.callCameraIntent(this, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    public void onAttachButton(View view) {
        // Picks from the external image store; the content URI that comes back is turned into a
        // file path by the gallery case of onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, ATTACH_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * An empty description deletes the local row at once and navigates up. Otherwise the user must
     * confirm first. It is not called while the screen is finishing.
     */
    public void onCancelButton(View view) {
        if(TextUtils.isEmpty(incidentDescription.getText().toString())) {

            IncidentData.deleteLocal(mResolver, mNewId);
            NavUtils.navigateUpFromSameTask(this);
            Toast.makeText(mContext, "Event discarded", Toast.LENGTH_SHORT).show();
        }else{
            // setCancelable(false) forces an explicit choice; only Yes deletes the row and
            // navigates up, while No leaves the row and the screen unchanged.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // set title
            alertDialogBuilder.setTitle("Delete Event");
            // set dialog message
            alertDialogBuilder
                    .setMessage("Do you want to discard the Event?")
                    .setCancelable(false)
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // if this button is clicked, close
                            // current activity
                            IncidentData.deleteLocal(mResolver, mNewId);
                            NavUtils.navigateUpFromSameTask(CreateIncidentActivity.this);
                        }
                    })
                    .setNegativeButton("No",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

        }
    }

    public void onTagButton(View view) {
        // The sync check only warns; the wizard opens regardless, with the row id passed under the
        // incidentId extra.
        if (!mAccountHelper.initSyncStatusEquals("Synced"))
            Toast.makeText(this, "Please finish syncing Cmore before tagging events", Toast.LENGTH_LONG).show();
        Intent ti = new Intent(mContext, WizardActivity.class);
        ti.putExtra("incidentId", mNewId);
        startActivity(ti);
    }

    public void onAttachFileButton(View view) {
        // Single file, no folder creation and file mode only, starting at external storage; the
        // result goes to the file case of onActivityResult.
        Intent i = new Intent(this, FilePickerActivity.class);

        // Single file selection, no directory creation, starting at external storage
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());

        startActivityForResult(i, ATTACH_FILE_ACTIVITY_REQUEST_CODE);
    }

    public void onSaveButton(View view) {
        saveAndSend();
    }

    /**
     * Returns the number of rows IncidentData.update reports, or 0 when nothing describes the
     * event; saveAndSend treats only exactly 1 as success.
     */
    public int saveOnly() {
        ContentValues map = new ContentValues();
        EditText editText = (EditText) findViewById(R.id.incidentDescription);

        // An empty description is replaced by the first tag's name, otherwise by "Picture Event"
        // when there is an attachment; with neither, nothing is written and 0 is returned.
        if (editText.getText().toString().isEmpty()) {
            String thumbnailTitle = null;
            IncidentProcessor ip = new IncidentProcessor(this);
            Incident incident = ip.findById(mNewId);
            if (incident != null) {
                Tag tag = incident.firstTag(mContext);
                if (tag != null)
                    thumbnailTitle = tag.getName();
            }

            if (((thumbnailTitle == null) || thumbnailTitle.isEmpty()) &&
                    mediaUri != null)
                thumbnailTitle = "Picture Event";

            if ((thumbnailTitle == null) || thumbnailTitle.isEmpty()) {
                Toast.makeText(mContext, "Add a picture, Tag or event description", Toast.LENGTH_SHORT).show();
                return 0;
            } else
                editText.setText(thumbnailTitle);
        }

        map.put("description", editText.getText().toString());

        // picUrl is stored as null when there is no attachment, and the owner group is the one
        // currently active in the spinner.
        String mt = (mediaUri != null)?mediaUri.toString():null;
        map.put("picUrl", mt);
        map.put("ownerGroupId", mAccountHelper.getActiveShareGroupId());

        // Accuracy and altitude come from getLocation's fix and default to 0 when there is none;
        // altitude is rounded to whole metres, for example 1432.6 becomes 1433, and all four
        // values are stored as strings.
        if((mLatitude != 0) && (mLongitude != 0)) {

            Float accF = 0f;
            Long altL = 0L;
            Location l = getLocation();
            if (null!=l) {
                accF = l.getAccuracy();
                altL = Math.round(l.getAltitude());
            }

            map.put("latitude", Float.toString(mLatitude));
            map.put("longitude", Float.toString(mLongitude));

            map.put("accuracy", accF.toString());
            map.put("altitude", altL.toString());

        }
        //date format
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String formattedDate = simpleDateFormat.format(new Date());
        map.put("timestamp", formattedDate);
        map.put("syncStatus", "upload");
        int retVal = IncidentData.update(mResolver, mNewId, map);


        // The attachment is also inserted as a comment row with empty text on this incident,
        // carrying the same URI string as picUrl.
        if(mediaUri != null) {
            CommentData.insert(getContentResolver(), "", mNewId, 0L, mediaUri.toString(), simpleDateFormat.format(new Date()));
        }

        return retVal;
    }

    public void saveAndSend() {
        // A result of 0 keeps the screen open so the user can add a description, a tag or a
        // picture.
        int retVal = saveOnly();
        if (retVal == 1) {
            Toast.makeText(mContext, "Event saved and will be loaded to Cmore", Toast.LENGTH_LONG).show();
            IncidentData.syncNow(mContext);
            // mIsSaving must be set before finish(), because onPause and onDestroy check it during
            // finishing and would otherwise delete the row just saved.
            mIsSaving = true;
            finish();
        }
    }

    @Override
    public void onPause() {
        // Finishing without a save discards the row. A non-finishing pause also stops GPS, and
        // onResume starts it again.
        if (isFinishing()) {
            stopLocListen();
            if (!mIsSaving) IncidentData.deleteLocal(mResolver, mNewId);
        } else {
            stopLocListen();
        }

        super.onPause();
    }

    /**
     * @return true if the app is sent to background
     */
    public boolean isAppSentToBackground() {
        // Before API 21 this reads the most recent running task; from API 21 it reads the first of
        // this app's own tasks, and in both cases it is true only when that task's top activity
        // belongs to another package.
        boolean isInBackground = false;
        if (Build.VERSION.SDK_INT < 21) {
            isInBackground = isApplicationSentToBackground();
        } else {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).getTaskInfo().topActivity;
                if (!topActivity.getPackageName().equals(mContext.getPackageName())) {
                    isInBackground = true;
                }
            }

        }
        return isInBackground;
    }

    public boolean isApplicationSentToBackground() {
        // getRunningTasks(1) returns at most the most recent task; an empty list gives false.
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(mContext.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        // Location listening starts on every resume and stops in onPause, so updates never run
        // while the screen is paused.
        super.onResume();

        startLocListen();

        // Reloads the row each time the screen returns, so a tag added in the wizard shows up; the
        // first tag's picture is decoded at 48 pixels, the generic tag drawable is used when there
        // is no URL or decoding fails, and with no tag the image is left as it was.
        IncidentProcessor ip = new IncidentProcessor(mContext);
        Incident i = ip.findById(mNewId);
        if (i != null) {
            Tag t = i.firstTag(mContext);
            ImageView tImage = (ImageView) findViewById(R.id.tagImage);
            if (t != null) {
                String tagUrl = t.getPicUrl();
                if (!TextUtils.isEmpty(tagUrl)) {
                    Bitmap tagPic = BitmapHelper.readBitmap(Uri.parse(tagUrl), 48);
                    if (tagPic != null) {
                        tImage.setVisibility(View.VISIBLE);
                        tImage.setImageBitmap(tagPic);
                    } else
                        tImage.setImageResource(R.drawable.tag);
                } else
                    tImage.setImageResource(R.drawable.tag);
            }
        }
    }

    @Override
    public void onDestroy () {
        // GPS is stopped again here in case onPause did not run; the row is deleted only on a
        // finish without a successful save.
        stopLocListen();
        // Only a finish without a successful save discards the row.
        if (isFinishing() && !mIsSaving) IncidentData.deleteLocal(mResolver, mNewId);

        if(mRecognizer != null) {
            try {
                // An error while destroying the recognizer is only printed, so the call to
                // super.onDestroy is always reached.
                mRecognizer.destroy();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    public void onSpeak(View view) {
        // Acts as a toggle: while the listener reports listening, this stops it; otherwise it
        // starts recognition in British English with free-form input, partial results and up to
        // two results.
        if(mVoiceListener.isIsListening())
            mRecognizer.stopListening();
        else{
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        /*
         * Turn on speech to text
         */
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                    "en-GB");
            intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);

            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass()
                    .getPackage().getName());

            try {
                // A failure to start only shows a toast, and the listening state is left to the
                // VoiceListener.
                mRecognizer.startListening(intent);
            }
            catch (Exception e) {
                // Catch an exception if one occurs and notify the user
                Toast.makeText(this,
                        "Error initializing speech to text engine.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Accepts only a fix LocationHelper prefers over the cached one; it updates the cache, the
        // coordinates and the accuracy label, where 12.6 m is rounded to 13 before being formatted
        // into R.string.accuracy.
        if (location!=null && LocationHelper.isBetterLocation(location, mLocation)) {
            mLocation = location;
            float floats[] = new float[2];
            floats[0] = (float) location.getLatitude();
            floats[1] = (float) location.getLongitude();
            setLatLong(floats);
            mLocView.setText(String.format(getResources().getString(R.string.accuracy), Math.round(location.getAccuracy())));
        }
    }

    /**
     * Required by LocationListener; status and provider changes are not acted on, so turning GPS
     * off simply stops new fixes from arriving.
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
}
