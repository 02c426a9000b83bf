/*
 * Creates a draft issue as soon as the screen opens, then collects its type, category, description
 * and photos. The draft incident row and its issue-message row are inserted in onCreate, and their
 * ids are kept across recreation through the saved instance state. The type and category spinners
 * offer lookup lists that come from the "Issue" tag of the "System" domain. Each choice is stored
 * in tagValues, keyed by tag field id. On save, the description is written to the draft, a
 * message-tag row and one tag-value row per field are inserted for upload, a sync is requested,
 * and then the pending photo comments are inserted. Cancelling or discarding deletes the draft
 * locally and navigates up.
 */
package csir.cmore.cbug;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Comment;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.VoiceListener;
import csir.cmore.sync.R;
import csir.cmore.sync.support.PhotoHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateActivity extends AppCompatActivity {

    private static final String TAG = "CreateActivity";

    /**
     * Request codes are passed to startActivityForResult and matched in onActivityResult to tell a
     * gallery pick from a camera capture.
     */
    private static final int ATTACH_IMAGE_ACTIVITY_REQUEST_CODE = 1;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3;
    /**
     * Used in onUpload as the result code returned to the caller, not as a request code.
     */
    private static final int CREATE_ISSUE_REQUEST_CODE = 5;


    /**
     * Added to the running image count to form view ids for attachment rows, so the first photo
     * gets id 322 and the second 323.
     */
    public static final int ID_OFFSET  = 321;

    // Saved instance state keys.
    private static final String PHOTO_URI_STATE = "CreateActivity.photoUri";
    /**
     * The draft incident id and issue-message id are saved under these keys so that a recreated
     * activity reuses the rows it already inserted instead of inserting new ones.
     */
    private static final String NEW_ID_STATE = "CreateActivity.newId";
    private static final String NEW_ISSUE_MESSAGE_ID_STATE = "CreateActivity.newIssueMessageId";


    /**
     * Holds the last decoded attachment bitmap, scaled to mPicWidth.
     */
    private Bitmap photo = null;
    private String mImagePath;
    private Spinner typeSpinner;
    private Spinner categorySpinner;
    private Spinner prioritySpinner;
    private LinearLayout priorityLayout;
    /**
     * URI of the most recent photo, either the camera target or the resolved gallery file. It is
     * kept across recreation so the capture branch of onActivityResult can still read it.
     */
    private Uri camera_pic = null;
    private Long mNewId = null;
    private Long mNewIssueMessageId=null;
    /**
     * Target decode width. It stays at 440 only until onCreate replaces it with the screen width
     * minus 44.
     */
    private int mPicWidth=440;
    /**
     * Counts attachments whose bitmap decoded. It also sets attachment view ids, the count label
     * and whether cancel must ask first.
     */
    private int images = 0;
    private EditText incidentDescription = null;
    private SpeechRecognizer mRecognizer;
    private VoiceListener mVoiceListener;
    private ContentResolver mResolver;
    private Context mContext;
    /**
     * Holds one pending comment per accepted image path, including paths whose bitmap failed to
     * decode. These comments are inserted only when the issue is saved.
     */
    private List<Comment> mComments = new ArrayList<>();
    /**
     * The first three tag fields of the Issue tag are taken by position as type, category and
     * priority.
     */
    private TagField tagFieldType;
    private TagField tagFieldCategory;
    private TagField tagFieldPriority;
    /**
     * Holds lookup value strings per tag field, in the same order as getTagFields, so index i
     * lists the choices for field i.
     */
    private List<List<String>> issueLookups;
    /**
     * Stores the chosen value per tag field id. Priority is seeded with "Low" in onCreate because
     * its spinner is hidden.
     */
    private Map<Long,String> tagValues = new HashMap<>();
    private Tag mIssueTag;
    /**
     * Set once the type or category spinner is touched. After that, cancel asks for confirmation
     * even if nothing else was entered.
     */
    private Boolean valuesChanged=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbug_activity_create);
            mContext = this;
            mResolver = getContentResolver();
            // A recreated screen keeps the draft ids it saved; otherwise the row id is the last
            // path segment of the URI the insert returns.
            if (savedInstanceState != null && savedInstanceState.containsKey(NEW_ID_STATE)
                    && savedInstanceState.containsKey(NEW_ISSUE_MESSAGE_ID_STATE)) {
                mNewId = savedInstanceState.getLong(NEW_ID_STATE);
                mNewIssueMessageId = savedInstanceState.getLong(NEW_ISSUE_MESSAGE_ID_STATE);
            } else {
                mNewId = Long.parseLong(IncidentData.insert(getContentResolver(), "New Incident").getLastPathSegment());
                mNewIssueMessageId=Long.parseLong(IncidentData.insertIssueMessage(mResolver,mNewId).getLastPathSegment());
            }
            // Requires the System domain and its Issue tag to exist locally, with at least three
            // tag fields for the get(0), get(1) and get(2) calls below.
            mIssueTag=Tag.findTagByName(mContext,"Issue", TagDomain.findByName(mContext,"System").getId());
            tagFieldType = mIssueTag.getTagFields(mContext).get(0);
            tagFieldCategory=mIssueTag.getTagFields(mContext).get(1);
            tagFieldPriority=mIssueTag.getTagFields(mContext).get(2);
            // Maps each tag field to the plain string values of its lookups. For example, a field
            // with lookups Low, Medium and High becomes the list [Low, Medium, High].
            issueLookups=map(mIssueTag.getTagFields(mContext), new Func<TagField, List<String>>() {
                @Override
                public List<String> apply(TagField in) {
                    List<String> lookupValues = new ArrayList<>();
                    lookupValues.addAll(map(in.getLookups(mContext),new Func<TagFieldLookup, String>() {
                        @Override
                        public String apply(TagFieldLookup tagFieldLookup) {
                            return tagFieldLookup.getValue();
                        }
                    }));
                    return lookupValues;
                }
            });


        //Type
        typeSpinner = (Spinner) findViewById(R.id.spinner_type);
        categorySpinner = (Spinner) findViewById(R.id.spinner_category);
        prioritySpinner = (Spinner) findViewById(R.id.spinner_priority);
        priorityLayout= (LinearLayout) findViewById(R.id.layout_priority);

        // All three spinners share one selection listener, which works out which field a value
        // belongs to by searching the lookup lists.
        typeSpinner.setOnItemSelectedListener(spinnerItem_onClick);
        categorySpinner.setOnItemSelectedListener(spinnerItem_onClick);
        prioritySpinner.setOnItemSelectedListener(spinnerItem_onClick);

        // Initializing an ArrayAdapter

        TagFieldLookupAdapter typeAdapter = new TagFieldLookupAdapter(
                this, R.layout.cbug_list_item_lookup, issueLookups.get(0),tagFieldType.getId());

        // Each adapter gets its field's string list for the item count and the field id, so rows
        // can be drawn from that field's TagFieldLookup objects by position.
        TagFieldLookupAdapter categoryAdapter = new TagFieldLookupAdapter(
                this, R.layout.cbug_list_item_lookup, issueLookups.get(1),tagFieldCategory.getId());

        TagFieldLookupAdapter priorityAdapter = new TagFieldLookupAdapter(
                this, R.layout.cbug_list_item_lookup, issueLookups.get(2),tagFieldPriority.getId());

        typeAdapter.setDropDownViewResource(R.layout.cbug_list_item_lookup);
        categoryAdapter.setDropDownViewResource(R.layout.cbug_list_item_lookup);
        priorityAdapter.setDropDownViewResource(R.layout.cbug_list_item_lookup);

        // Set these to your dropdowns.
        typeSpinner.setAdapter(typeAdapter);
        categorySpinner.setAdapter(categoryAdapter);
        prioritySpinner.setAdapter(priorityAdapter);


        // The user cannot edit priority here. Its spinner is disabled and hidden, so the seeded
        // value below is what gets saved.
        prioritySpinner.setEnabled(false);
        priorityLayout.setVisibility(View.GONE);


        // Only type and category get the touch listener, so only those mark the form as changed.
        categorySpinner.setOnTouchListener(spinner_OnTouch);
        typeSpinner.setOnTouchListener(spinner_OnTouch);
        tagValues.put(tagFieldPriority.getId(),String.valueOf("Low"));


            incidentDescription = (EditText) findViewById(R.id.editText_description);
            // Makes the keyboard's Done action hide the soft keyboard.
            addDescriptionListener();
            ImageButton iButton=(ImageButton)findViewById(R.id.incidentSpeak);
            // Dictated text goes into the description field through VoiceListener. onSpeak starts
            // and stops this recognizer.
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            mVoiceListener = new VoiceListener(incidentDescription, iButton);
            mRecognizer.setRecognitionListener(mVoiceListener);
        // Images are decoded to the screen width less 44 pixels; for example, a 1080-wide screen
        // gives 1036.
        mPicWidth = BitmapHelper.getScreenWidth(mContext)-44;
        // The floating button opens the photo source chooser.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddImage();
            }
        });



    }


    /**
     * Applies f to each element in order and returns a new list of the same size. An empty input
     * gives an empty list.
     */
    public static <In, Out> List<Out> map( List<In> in, Func<In, Out> f){
        List<Out> out = new ArrayList<>(in.size());
        for(In inObj: in){
            out.add(f.apply(inObj));
        }
        return out;
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save state
        super.onSaveInstanceState(savedInstanceState);
        // The photo URI is saved only when one exists; onRestoreInstanceState checks for the key
        // before parsing it.
        if (camera_pic != null) {
            savedInstanceState.putString(PHOTO_URI_STATE, camera_pic.toString());
        }
        // Both draft ids are always saved, so onCreate finds both keys and skips inserting new
        // draft rows after recreation.
        savedInstanceState.putLong(NEW_ID_STATE, mNewId);
        savedInstanceState.putLong(NEW_ISSUE_MESSAGE_ID_STATE, mNewIssueMessageId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        //restore the model state when recreated
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the pending photo URI so the camera branch of onActivityResult can still read
        // it after the activity is rebuilt.
        if(savedInstanceState.containsKey(PHOTO_URI_STATE)) {
            camera_pic = Uri.parse(savedInstanceState.getString(PHOTO_URI_STATE));
        }
        // Runs after onCreate, which already took this saved id.
        mNewId = savedInstanceState.getLong(NEW_ID_STATE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cbug_create, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean res;
        // Home and back both go through onCancelButton, so unsaved input triggers a confirmation.
        // action_discard deletes without asking.
        switch(item.getItemId())
        {
            case android.R.id.home: // What to do on Home
                onCancelButton(null);
                res = true;
                break;
            case R.id.action_save:
                onSaveButton();
                res = true;
                break;
            case R.id.action_discard:
                discard();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }


    public void addDescriptionListener() {
        EditText editText = (EditText) findViewById(R.id.editText_description);
        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed. Other actions return false and fall through to
                // default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    public void onAddImage() {
        // Choices are matched by their label text, so renaming an entry also means changing the
        // matching equals check below.
        final CharSequence[] options = {"Take Photo", "Pick from Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick clears mImagePath. Any other non-OK result leaves the state unchanged.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            Uri mUri = null;
            switch (requestCode) {
                case ATTACH_IMAGE_ACTIVITY_REQUEST_CODE:
                    Uri selectedImage = data.getData();

                    String[] filePathColumn = {
                            MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = getContentResolver().query(
                            selectedImage,
                            filePathColumn,       // Which columns to return
                            null,       // Return all rows
                            null,
                            null);
                    cursor.moveToFirst();

                    // Get the column index of MediaStore.Images.Media.DATA
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                    // Gets the image path from the Cursor

                    if (cursor.getString(columnIndex) == null) {
                        // File only resides on provider server
                        Toast.makeText(this, "Please use different Gallery", Toast.LENGTH_SHORT).show();
                        cursor.close();
                        return;
                    } else {
                        mImagePath = "file://" + cursor.getString(columnIndex);
                        mUri = Uri.parse(mImagePath);
                        camera_pic = mUri;
                        cursor.close();
                    }
                    break;
                // For a camera result, onCameraButton already stored the target path and URI
                // before the camera was launched.
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                    mUri = camera_pic;
                    mImagePath = camera_pic.toString();
                    break;
            }

            // Both branches meet here. A pending comment is always recorded for the path, but a
            // thumbnail and a count update happen only if the bitmap decodes.
            if (mImagePath != null) {
                photo = BitmapHelper.readBitmap(mUri, mPicWidth);
                Comment comment = new Comment();
                comment.setPicUrl(mImagePath);
                comment.setRootId(mNewId);
                comment.setServerRootId(getServerId());
                mComments.add(comment);
                if (photo != null) {
                    // Pre-increment, so the first image makes the count 1, gets view id 322 and
                    // sets the label to "1 file(s) selected".
                    addView(photo, ++images+ID_OFFSET);
                    TextView textViewattachment = (TextView) findViewById(R.id.textView_attachment_count);
                    textViewattachment.setText(images + " file(s) selected");
                } else {
                    Toast.makeText(this, "Invalid image selection", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (resultCode == AppCompatActivity.RESULT_CANCELED) {
            mImagePath = null;
        }
    }

    /**
     * Looks up the server id for the draft incident through IncidentProcessor. It is read when an
     * image is attached, and again in onUpload and saveAndSend.
     */
    public Long getServerId(){
        return new IncidentProcessor(mContext).getServerId(mNewId);
    }

    public void addView(Bitmap photo, int id) {

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_attachments);
        EditText editTextDescription = new EditText(this);
        ImageView imageView = new ImageView(this);

        // Thumbnails use a fixed 150 by 150 pixel size.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(150, 150);

        editTextDescription.setLayoutParams(layoutParams);
        editTextDescription.setMaxLines(5);
        editTextDescription.setHint("Enter image description");
        editTextDescription.setId(id);
        editTextDescription.setGravity(Gravity.CENTER);
        editTextDescription.setFocusable(true);


        imageView.setLayoutParams(layoutParams);
        imageView.setImageBitmap(photo);

        // The thumbnail is appended to the attachments layout, so thumbnails appear in the order
        // they were picked.
        layout.addView(imageView);

    }

    @Override
    public void onBackPressed() {
        onCancelButton(null);
    }

    /**
     * PhotoHandler launches the camera with request code 3 and returns the target path. That path
     * is also parsed into camera_pic for onActivityResult.
     */
    public void onCameraButton() {
        mImagePath = PhotoHandler.callCameraIntent(this, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        camera_pic = Uri.parse(mImagePath);
    }

    /**
     * Opens a system chooser for any image type. The result comes back under request code 1.
     */
    public void onAttachButton() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                ATTACH_IMAGE_ACTIVITY_REQUEST_CODE);

    }

    public void onCancelButton(View view) {
        // Leaves without asking only when the description is empty, no spinner was touched and no
        // image decoded. Any one of these otherwise triggers a Yes/No dialog.
        if ((TextUtils.isEmpty(incidentDescription.getText().toString()))&&(!valuesChanged)&&(images<1)) {
            discard();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle("Discard Issue");

            // set dialog message
            alertDialogBuilder.setMessage("Do you want to discard the issue?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // if this button is clicked, discard issue activity
                    discard();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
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

    /**
     * Deletes the draft incident row locally, returns to the parent activity and shows a toast.
     */
    public void discard(){
        IncidentData.deleteLocal(mResolver, mNewId);
        NavUtils.navigateUpFromSameTask(this);
        Toast.makeText(mContext, "Issue discarded", Toast.LENGTH_SHORT).show();
    }

    /**
     * Saving requires a non-empty description. The issue is written and synced before the photo
     * comments are inserted.
     */
    public void onSaveButton() {
        if (TextUtils.isEmpty(incidentDescription.getText().toString())) {
            Toast.makeText(mContext, "Please enter description", Toast.LENGTH_SHORT).show();
        } else{
            saveAndSend();
            saveComments();
        }

    }

    /**
     * A single-method mapping used by map to turn tag fields and lookups into strings.
     */
    public interface Func<In, Out> {
        Out apply(In in);
    }



    /**
     * Links the draft incident to the Issue tag through a message-tag row marked for upload. It
     * then inserts one tag value per tag field and finishes with result code 5. A field with no
     * chosen value gets null from tagValues.
     */
    public void onUpload(){
        ContentValues values = new ContentValues();
        values.put("tagId", mIssueTag.getId());
        values.put("messageId", mNewId);
        values.put("syncStatus", "upload");
        Uri messageUri = getContentResolver().insert(MessageTagContract.MESSAGE_TAG_CONTRACT.CONTENT_URI, values);
        // The new message-tag id is the last path segment of the inserted URI.
        Long messageTagId = Long.parseLong(messageUri.getLastPathSegment());


        List<TagValue> retrievedValues=new ArrayList<>();
        for (TagField tagField:mIssueTag.getTagFields(mContext)) {
            TagValue tv = new TagValue();
            tv.setTagFieldId(tagField.getId());
            tv.setServerTagFieldId(tagField.getServerId());
            tv.setMessageTagId(messageTagId);
            // Server ids are set on the TagValue objects, but insertTagValue writes only the local
            // ids, the value and the sync status.
            tv.setServerMessageTagId(getServerId());
            tv.setValue(tagValues.get(tagField.getId()));
            retrievedValues.add(tv);
        }
        insertTagValues(retrievedValues);

        setResult(CREATE_ISSUE_REQUEST_CODE);
        finish();
    }

    /**
     * Inserts each value in list order and returns the new row ids in the same order.
     */
    private List<Long> insertTagValues(List<TagValue> tagValues) {
        List<Long> id = new ArrayList<>();
        for (TagValue tagValue : tagValues) {
            id.add(insertTagValue(tagValue));
        }
        return id;
    }

    /**
     * Builds one tag-value row marked for upload and returns its id, parsed from the inserted URI.
     */
    private Long insertTagValue(TagValue tagValue) {

        ContentValues values = new ContentValues();
        values.put("messageTagId", tagValue.getMessageTagId());
        values.put("value", tagValue.getValue());
        values.put("tagFieldId", tagValue.getTagFieldId());
        values.put("syncStatus", "upload");
        return Long.parseLong(getContentResolver().insert(TagValueContract.TAG_VALUE_CONTRACT.CONTENT_URI, values).getLastPathSegment());
    }



    /**
     * Fills in the existing draft row with the description, the active share group and a
     * timestamp, and marks it for upload. Returns the number of rows updated.
     */
    public int saveOnly() {
        AccountHelper ah = new AccountHelper(this);

        ContentValues values = new ContentValues();
        EditText editText = (EditText) findViewById(R.id.editText_description);
        // An empty description is replaced in the field itself with "Issue" before the text is
        // read.
        if (editText.getText().toString().isEmpty()) {
            editText.setText("Issue");
        }
        values.put("description", editText.getText().toString());
        values.put("ownerGroupId", ah.getActiveShareGroupId());

        // Add timestamp
        values.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));

        values.put("syncStatus", "upload");

        // Update not insert because entry already exists.
        return IncidentData.update(getContentResolver(), mNewId, values);
    }

    /**
     * Order matters: update the draft, insert the tag rows, request a sync, then copy the server
     * id and the chosen type, category and priority into the issue-message row before finishing.
     */
    public void saveAndSend() {

        int count = saveOnly();
        onUpload();
        // "Issue saved" is shown only when exactly one draft row was updated.
        if (count == 1) {
            Toast.makeText(mContext, "Issue saved", Toast.LENGTH_LONG).show();
        }

        //Send incident right away
        IncidentData.syncNow(mContext, getContentResolver());


        // getServerId is read again here, after the sync request, and whatever it returns at that
        // moment is stored.
        ContentValues values = new ContentValues();
        values.put("serverMessageId", getServerId());
        values.put("issueType", tagValues.get(tagFieldType.getId()));
        values.put("issueCategory", tagValues.get(tagFieldCategory.getId()));
        values.put("issuePriority", tagValues.get(tagFieldPriority.getId()));
        IncidentData.updateIssueMessage(getContentResolver(), mNewIssueMessageId, values);

        finish();

    }

    /**
     * Each pending comment is given a null description and a fresh timestamp taken at save time,
     * not at attach time.
     */
    public void saveComments() {
        //Send comments for an incident
        for (Comment c : mComments) {
            sendComment(null, c.getRootId(), c.getServerRootId(), c.getPicUrl(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        }
    }

    /**
     * Forwards to CommentData.insert, with the local incident id and server id as the comment's
     * root.
     */
    public void sendComment(String description, Long incidentId, Long serverId, String photoURI, String timestamp) {
        CommentData.insert(mResolver, description, incidentId, serverId, photoURI, timestamp);
    }

    /**
     * Does nothing when no view has focus.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        // The recognizer is released before super.onDestroy. Any failure is only printed.
        if (mRecognizer != null) {
            try {
                mRecognizer.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    public void onSpeak(View view) {

        // Acts as a toggle. A tap while listening stops the recognizer; otherwise free-form en-GB
        // recognition starts, with partial results and at most two results.
        if (mVoiceListener.isIsListening()) {
            mRecognizer.stopListening();
        } else {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
            intent.putExtra("calling_package", this.getClass().getPackage().getName());

            // If startListening fails, a toast is shown instead of crashing.
            try {
                mRecognizer.startListening(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Error initializing speech to text engine.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a selected string back to its field by checking every field's lookup list. If the same
     * value appears in several fields' lists, each of those fields is set to it.
     */
    private AdapterView.OnItemSelectedListener spinnerItem_onClick=new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long log) {
            hideSoftKeyboard();
            String selectedValue = parent.getItemAtPosition(pos).toString();
            List<TagField> tagFields=mIssueTag.getTagFields(mContext);
            for(TagField tf : tagFields) {
                if (issueLookups.get(tagFields.indexOf(tf)).contains(selectedValue)) {
                    tagValues.put(tf.getId(), selectedValue);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Returns false so the spinner still handles the touch and opens normally.
     */
    private View.OnTouchListener spinner_OnTouch=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideSoftKeyboard();
            valuesChanged=true;
            return false;
        }
    };

    /**
     * Draws each row from the field's TagFieldLookup at the same position as the string list, so
     * both lists must be in the same order.
     */
    public class TagFieldLookupAdapter extends ArrayAdapter<String> {

         /**
          * Id of the tag field whose lookups this adapter shows. getCustomView uses it to reload
          * those lookups.
          */
         long mTagFieldId;

        public TagFieldLookupAdapter(Context context, int textViewResourceId, List<String> objects,long tagFieldId) {
            super(context, textViewResourceId, objects);
            mTagFieldId=tagFieldId;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a row, reloads the field's lookups by id and labels the row with the value at
         * this position. With no icon URL, an icon download is started and the row shows no icon;
         * otherwise the icon is decoded at width 48.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            View lookupRow = getLayoutInflater().inflate(R.layout.cbug_list_item_lookup, parent, false);


            TagFieldLookup tagFieldLookup=new TagFieldProcessor(mContext).findById(mTagFieldId).getLookups(mContext).get(position);
            TextView label = (TextView) lookupRow.findViewById(R.id.tag_field_lookup_title);
            label.setText(tagFieldLookup.getValue());
            ImageView icon = (ImageView) lookupRow.findViewById(R.id.tag_field_lookup_icon);
            String iconURL = tagFieldLookup.getPicUrl();
            if (TextUtils.isEmpty(iconURL)) {
                TagHelper.downloadIconAsync(tagFieldLookup, getContext());
            } else {
                icon.setImageBitmap(BitmapHelper.readBitmap(Uri.parse(iconURL), 48));
            }
            return lookupRow;
        }
    }


}
