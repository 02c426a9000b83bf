/*
 * Shows one issue's details and its comment thread, and lets the user add a comment made of text,
 * an image, or both. onCreateView reads the issue fields from the host activity's intent extras.
 * It queries that issue's comments once so the list fills at once, then starts a loader whose
 * cursor replaces that first one. The header is filled from the issue's tag values and current
 * state, and the options menu opens image attach or capture and the edit screen. Picker and camera
 * results set mImagePath and show a preview; sending inserts a comment row, raises the issue's
 * comment count and requests a sync.
 */
package csir.cmore.cbug;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.TimeAgo;
import csir.cmore.lib.support.VoiceListener;
import csir.cmore.sync.R;
import csir.cmore.sync.support.PhotoHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Class to show a list of comments on an issue.
 */

public class DetailsActivityFragment
        extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "DetailsActivityFragment"; // Used for log filter

    private Long mLocalId; // Database local rowId for the parent
    private Long mServerId; // MessageId on the server
    private EditText mComment;
    private Context mContext;
    private CommentListAdapter mAdapter;
    private Cursor mInitialCursor; // Cursor queried in onCreateView, closed once the loader's cursor replaces it
    private TextView mTypeView;
    private TextView mCategoryView;
    private TextView mPriorityView;
    private TextView mTimestampView;
    private ImageView mPriorityIcon;
    private TextView mStatusView;
    private RelativeLayout statusLayout;
    private ListView listView;
    private String mImagePath;      // Image path sent to comment on
    private String mDescription;    // Initial description of the issue
    private String mDisplayname;    // Display name of issue creator
    private String mTimestamp;      // Creation time of the issue
    private ImageButton mSend;
    private TextView mDescriptionView;
    private VoiceListener mVoiceListener;
    private SpeechRecognizer mRecognizer;
    private ImageButton mVoiceCapture;
    private TextView mDisplayNameView;
    /**
     * Fade length in milliseconds for the send/speak button swap animations.
     */
    private final int mShortAnimationDuration = 200;

    private ContentResolver mResolver;

    private RelativeLayout imageSection; // area where image snippet shows
    private ImageButton cancelImage;     // button to remove selected image
    private ImageView display;           // image display

    // Request codes, and the Uri of the selected image kept between
    // starting the picker and receiving its result.
    private static final int ATTACH_IMAGE_ACTIVITY_REQUEST_CODE = 1;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3;
    /**
     * Set by onCameraButton before the camera starts and read back when the capture result
     * arrives; the gallery branch of onActivityResult also overwrites it.
     */
    private Uri cameraPicUri = null;
    private static final int EDIT_ISSUE_REQUEST_CODE = 4;

    private String mPicUriString;  // Picture Uri, also written into the issue record

    /**
     * Maps a priority name to an icon URL string; it is replaced in onCreateView before
     * addHeaderView looks up the priority.
     */
    private Map<String, String> iconMap = new HashMap<>();

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public DetailsActivityFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: mLocalId must be read from the extras before getCommentData and
        // initLoader, which both filter by it. The header views must be found before addHeaderView
        // runs at the end.
        View v = inflater.inflate(R.layout.cbug_fragment_details, container, false);
        mContext = getContext();
        mResolver = mContext.getContentResolver();

      	iconMap = TagHelper.getPriorityIcons(mContext);

        Intent i = getActivity().getIntent();
        Bundle b = i.getExtras();
        mDescription = b.getString("description");
        mDisplayname = b.getString("displayName");
        // Bundle.getLong yields 0 when the key is absent; the boxed value becomes the comment
        // filter and the loader id.
        mLocalId = b.getLong("_id"); // Parent ID
        mServerId = b.getLong("serverId"); // Message Id on server
        mTimestamp = b.getString("timestamp");

        // Synchronous first cursor so the list has rows before the loader finishes; onLoadFinished
        // closes it once the loader's cursor takes its place.
        mInitialCursor = getCommentData();
        mAdapter = new CommentListAdapter(
                mContext, this,
                mInitialCursor);
        listView = (ListView) v.findViewById(android.R.id.list);

        // The header is inflated with no parent and added as list position 0, so onListItemClick
        // shifts positions by one to reach adapter rows. It is added before setListAdapter is
        // called below.
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.cbug_issue_details, null);
        mTypeView = (TextView) headerView.findViewById(R.id.details_type);
        mCategoryView = (TextView) headerView.findViewById(R.id.details_category);
        mPriorityView = (TextView) headerView.findViewById(R.id.details_priority);
        mTimestampView = (TextView) headerView.findViewById(R.id.details_timestamp);
        mPriorityIcon = (ImageView) headerView.findViewById(R.id.details_priority_icon);
        mStatusView = (TextView) headerView.findViewById(R.id.details_status);
        statusLayout = (RelativeLayout) headerView.findViewById(R.id.layout_status);
        listView.addHeaderView(headerView);

        imageSection = (RelativeLayout) v.findViewById(R.id.image_section);
        cancelImage = (ImageButton) v.findViewById(R.id.image_cancel);
        // Removing the preview clears the pending path and shows the speak button again, since
        // nothing is left to send unless text is typed.
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                display.setImageResource(android.R.color.transparent);
                imageSection.setVisibility(View.GONE);
                showSpeakHideSend();
                mImagePath = null;
            }
        });
        display = (ImageView) v.findViewById(R.id.image_display);
        mComment = (EditText) v.findViewById(R.id.user_comment);
        // beforeTextChanged sees the old text, so going from empty to non-empty (after > 0) brings
        // up send. afterTextChanged hides send on empty text only when no image preview is shown,
        // because an image alone can still be sent.
        mComment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if ((s.length() == 0) && (imageSection.getVisibility() == View.GONE))
                    showSpeakHideSend();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                if ((s.length() == 0) && (after > 0))
                    showSendHideSpeak();
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        mDisplayNameView = (TextView)v.findViewById(R.id.issue_username);
        mDisplayNameView.setText(mDisplayname);

        mDescriptionView = (TextView)v.findViewById(R.id.details_description);
        mDescriptionView.setText(mDescription);

        mVoiceCapture = (ImageButton)v.findViewById(R.id.incidentSpeak);
        // The recognizer is created per view and reports to VoiceListener, which holds the comment
        // field and the speak button; onPause stops it and onDestroy destroys it.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        mVoiceListener = new VoiceListener(mComment, mVoiceCapture);
        mRecognizer.setRecognitionListener(mVoiceListener);
        mVoiceCapture.setOnClickListener(onSpeak_OnClick);

        mSend = (ImageButton)v.findViewById(R.id.send_comment);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current text with any pending image path; the path is cleared again
                // here after sendComment returns.
                sendComment(mComment.getText().toString(), mImagePath);
                mImagePath = null;
            }
        });

        // The loader id is the issue's local id cast to int, managed by the host activity's loader
        // manager with this fragment as callbacks.
        getActivity().getSupportLoaderManager().initLoader(mLocalId.intValue(), null, this);

        setListAdapter(mAdapter);
        setHasOptionsMenu(true);
        // Runs last so every header view found above exists before it is filled.
        addHeaderView();
        
        return v;
    }

    /**
     * Comments whose rootId equals this issue's local id, oldest first; the same selection and
     * order as onCreateLoader so the loader's cursor matches this one.
     */
    private Cursor getCommentData() {
        String whereClause = "rootId = ?";
        String[] whereValues = {mLocalId.toString()};

        return mResolver.query(
                CommentContract.COMMENT_CONTRACT.CONTENT_URI,
                CommentContract.COMMENT_CONTRACT.PROJECTION,
                whereClause,
                whereValues,
                "timestamp ASC");
    }

    /**
     * Finds the "Issue" tag in the "System" domain and, for each of its fields in the order
     * getTagFields returns, the stored value for this incident. Callers read index 0 as type, 1 as
     * category and 2 as priority.
     */
    public List<String> getTagValues(Long mIncidentId) {

        Tag issueTag = Tag.findTagByName(getContext(), "Issue",
                TagDomain.findByName(getContext(), "System").getId());
        
        List<TagField> tagFields = issueTag.getTagFields(getContext());

        List<String> tagValues = new ArrayList<String>();

        Incident i = new IncidentProcessor(getContext()).findById(mIncidentId);

        for (TagField tf : tagFields) {
            // Each value is keyed by the field id and by the local id of the message-tag row
            // linking the Issue tag to this incident.
            tagValues.add(TagValue.getTagValue(getContext(), tf.getId(), new MessageTagProcessor(getContext()).getLocalId(
                    issueTag.getId(), i.getId())));
        }

        return tagValues;
    }

    /**
     * Fills the header: relative creation time, type, category, priority text and icon, and
     * status. Called from onCreateView and again after an edit result.
     */
    public void addHeaderView() {
        if (!TextUtils.isEmpty(mTimestamp)) {
            try {
                // The pattern has no zone or fraction and uses the default time zone; parse stops
                // after the seconds, so trailing text is ignored. A string that does not match is
                // logged and the timestamp view keeps its old text.
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(mTimestamp);
                mTimestampView.setText(TimeAgo.getTimeAgo(date, mContext));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        mTypeView.setText(getTagValues(mLocalId).get(0));
        mCategoryView.setText(getTagValues(mLocalId).get(1));
        mPriorityView.setText(getTagValues(mLocalId).get(2));

        // A null priority hides the icon; a priority with no URL in iconMap leaves the icon view
        // unchanged.
        String priority = getTagValues(mLocalId).get(2);

        if (priority != null) {
            // The priority text is the key into iconMap from TagHelper.getPriorityIcons; an icon
            // not downloaded yet has no URL. The icon is decoded at 48.
            String iconUrl = iconMap.get(priority);
            if (iconUrl != null)
                mPriorityIcon.setImageBitmap(BitmapHelper.readBitmap(Uri.parse(iconUrl), 48));
        }else{
            mPriorityIcon.setVisibility(View.GONE);
        }

        // Falls back to "Pending" when the incident's current state is null or empty.
        String state = "Pending";
        Incident i = new IncidentProcessor(mContext).findById(mLocalId);
        if(i.getCurrentState() != null && !i.getCurrentState().isEmpty())
            state = i.getCurrentState();

        statusLayout.setVisibility(View.VISIBLE);
        mStatusView.setText(state);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String whereClause = "rootId = ?";
        String[] whereValues = {mLocalId.toString()};

        return new CursorLoader(
                getActivity(),
                CommentContract.COMMENT_CONTRACT.CONTENT_URI,
                CommentContract.COMMENT_CONTRACT.PROJECTION,
                whereClause,
                whereValues,
                "timestamp ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // swapCursor hands back the old cursor without closing it. Only the first cursor from
        // onCreateView is closed here, because the CursorLoader closes the cursors it delivers.
        Cursor old = mAdapter.swapCursor(cursor);
        if (old != null && old == mInitialCursor) {
            old.close();
            mInitialCursor = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Detaches the adapter so it stops reading a cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }

    /**
     * Attach and edit are handled here; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.action_attach:
                onAddImage();
                break;
            case R.id.action_edit:
                editIssue();
                break;
        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }
        return retVal;
    }

    /**
     * Passes the issue id, description, server id and display name as extras, plus a nested bundle
     * of type, category, priority and status. It starts EditActivity with EDIT_ISSUE_REQUEST_CODE
     * and then finishes the host activity.
     */
    public void editIssue(){

        Intent intent = new Intent(getActivity(), (EditActivity.class));
        intent.putExtra("_id",mLocalId);
        intent.putExtra("description", mDescription);
        intent.putExtra("serverId", mServerId);
        intent.putExtra("displayName", mDisplayname);
        Bundle b = new Bundle();

        b.putString("issueType", getTagValues(mLocalId).get(0));
        b.putString("issueCategory", getTagValues(mLocalId).get(1));
        b.putString("issuePriority", getTagValues(mLocalId).get(2));

        // Uses the displayed status, so it carries whatever addHeaderView last set, including the
        // "Pending" fallback.
        b.putString("issueStatus", mStatusView.getText().toString());

        intent.putExtra("tagValues", b);
        startActivityForResult(intent, EDIT_ISSUE_REQUEST_CODE);

        getActivity().finish();
    }

    public String getPicUri() {
        return mPicUriString;
    }
    /**
     * Keeps the Uri string in memory and also writes it into the issue row's "picUrl" column.
     */
    public void setPicUri(String picUri) {
        mPicUriString = picUri;
        ContentValues values = new ContentValues();
        values.put("picUrl", picUri);
        ContentResolver cv = mContext.getContentResolver();
        IncidentData.update(cv, mLocalId, values);
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * PhotoHandler starts the camera for this fragment; the returned path is kept as a Uri until
     * the capture result arrives.
     */
    public void onCameraButton(){
    	String cameraPath = PhotoHandler.callCameraIntentFromFragment(this, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    	cameraPicUri = Uri.parse(cameraPath);
    }
    

    public void onAttachButton(){
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // ACTION_GET_CONTENT filtered to images, wrapped in a chooser; the result returns under
        // ATTACH_IMAGE_ACTIVITY_REQUEST_CODE.
        startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), ATTACH_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    public void onAddImage(){
        final CharSequence[] options = {"Take Photo", "Pick from Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // Dispatch compares labels, so each branch string must match an entry in options
                // exactly.
                if (options[item].equals("Pick from Gallery"))
                    DetailsActivityFragment.this.onAttachButton();
                else if (options[item].equals("Take Photo"))
                    DetailsActivityFragment.this.onCameraButton();
                else if (options[item].equals("Cancel"))
                    dialog.dismiss();
            }
        });
        builder.show();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Uri picUri = null;

        // On success, attach resolves the content Uri to a file path, capture reuses the Uri saved
        // before the camera started, and edit refreshes the description and header.
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode) {
                case ATTACH_IMAGE_ACTIVITY_REQUEST_CODE:
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Reads the MediaStore DATA column of the first row to get a file path;
                    // getColumnIndex returns -1 when the provider lacks that column.
                    Cursor cursor = mResolver.query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();

                    mImagePath = "file://" + picturePath;

                    picUri = Uri.parse(mImagePath);
                    cameraPicUri = picUri;

                    break;
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                    picUri =  cameraPicUri;
                    mImagePath = picUri.toString();
                    break;
                case EDIT_ISSUE_REQUEST_CODE:
                    // The edited description comes back as an extra; addHeaderView then re-reads
                    // tags and state from the database.
                    mDescription = data.getStringExtra("description");

                    mDescriptionView.setText(mDescription);

                    addHeaderView();
                    break;
                default:
                    break;
            }

            // The edit branch leaves picUri null, so a preview is built only after attach or
            // capture.
            if (mImagePath != null && picUri != null)
            {
                // The preview is decoded at the screen width minus 30 pixels. A null bitmap shows
                // a toast and drops the pending path.
                Bitmap bitmap = BitmapHelper.readBitmap(picUri, BitmapHelper.getScreenWidth(mContext) - 30);
                if (bitmap != null) {
                    imageSection.setVisibility(View.VISIBLE);
                    display.setImageBitmap(bitmap);
                    display.bringToFront();
                    cancelImage.bringToFront();
                    // Send is shown because a pending image can be sent without any text.
                    showSendHideSpeak();
                }
                else {
                    Toast.makeText(getActivity(), "Image selection invalid", Toast.LENGTH_SHORT).show();
                    mImagePath = null;
                }
            }
        }
        else if(resultCode == Activity.RESULT_CANCELED){
            // A cancelled result drops the pending image path only when no preview is shown.
            if (imageSection.getVisibility() == View.GONE)
                mImagePath = null;
        }
    }


    /**
     * Function to enter the new comment into the database
     */
    private void sendComment(String text, String imagePath)
    {
        // A comment is written if it has non-empty text or an image path; otherwise nothing
        // happens. The timestamp uses the same pattern addHeaderView parses, in local time.
        if ((!text.isEmpty()) || (imagePath != null))
        {
            Toast.makeText(getActivity(), "Comment will be uploaded", Toast.LENGTH_SHORT).show();
            String description = text;
            // Put a new row
            ContentResolver cv = getActivity().getContentResolver();
            // The new row stores the text, the parent's local and server ids, the image path and
            // the creation time.
            CommentData.insert(cv, description, mLocalId, mServerId, imagePath,
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            bumpCount();
            mImagePath = null;
            // The sync is requested after the count update, so both the new comment and the new
            // count are pending changes.
            IncidentData.syncNow(getActivity(), cv);

            // Clearing the text makes the watcher's afterTextChanged run on empty text.
            mComment.setText("");
            imageSection.setVisibility(View.GONE);
            hideSoftKeyboard();
            showSpeakHideSend();
        }
    }

    /*
     * Bump the comment count of the issue
     */
    public void bumpCount()
    {
        ContentValues values = new ContentValues();
        values.put("commentCount",
                   new IncidentProcessor(mContext).findById(mLocalId).getCommentCount() + 1);

        IncidentData.update(mContext.getContentResolver(), mLocalId, values);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // Position 0 is the header row, which has no comment behind it.
        if(position - 1 == -1){
            return; // ignore header view
        }

        // Adapter rows sit one below list positions: list position 3 is cursor row 2.
        Cursor current = (Cursor) mAdapter.getItem(position - 1);//avoid header view

        // Columns 9 and 10 of COMMENT_CONTRACT.PROJECTION are the attachment URL and the media
        // item JSON; column 7 below is the description. These indices follow the projection's
        // order.
        String picUrl = current.getString(9);
        String mediaItem =  current.getString(10);
        if (picUrl != null && !picUrl.isEmpty()) {
        	 Long mediaItemId = null;
        	
			try {
				String mediaType = null;
				String idString;
				String mExt = null;
				Log.d(TAG, "On item clicked: " + (position - 1) + " " + mediaItem);
				String mFileName = null;
				if (mediaItem != null) {
  
					// The JSON must hold mediaItemId, mediaType, mediaSubType and filePath. A
					// missing key throws JSONException, which is logged at the bottom, no viewer
					// opens, and the map-link check still runs.
					JSONObject mPicJson = new JSONObject(mediaItem);
					idString = mPicJson.getString("mediaItemId");
					mediaType = mPicJson.getString("mediaType");
					mPicJson.getString("mediaSubType"); // required, value not used
					mFileName = mPicJson.getString("filePath");

					if (idString != null && !idString.isEmpty())
						mediaItemId = Long.parseLong(idString);

					if (mediaType == null || mediaType.isEmpty())
						mediaType = null;

                    if (mFileName != null && !mFileName.isEmpty()) {
                        try {
                            // Takes the text after the last dot: "clip.mp4" gives "mp4". A name
                            // with no dot gives the whole name, since lastIndexOf returns -1.
                            mExt = mFileName.substring(mFileName.lastIndexOf(".") + 1);
                        } catch(Exception e) {
                            mExt = null;
                        }
                    }
				}

				if (mediaType != null) {
					if (mediaType.equals("Image")) {
						Intent intent = new Intent();
			          	intent.setAction(android.content.Intent.ACTION_VIEW);
			          	intent.setDataAndType(Uri.parse(picUrl), "image/*");
			          	startActivity(intent);	
					} else if (mediaType.equals("Video")) {
						Intent intent = new Intent();
			          	intent.setAction(android.content.Intent.ACTION_VIEW);
			          	intent.setDataAndType(Uri.parse(picUrl), "video/*");
			          	startActivity(intent);
					} else {
						MimeTypeMap mime = MimeTypeMap.getSingleton(); 
						try{
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);

                            String type = mExt != null?mime.getMimeTypeFromExtension(mExt):"application/*";

                            intent.setDataAndType(Uri.parse(picUrl), type);
                            startActivity(intent);
                        } catch(Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(),"No application found to open file", Toast.LENGTH_SHORT).show();
                            //Try launch with application selector
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(picUrl), "application/*");
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
					} 
				} else {
					Log.d(TAG, "Trying to call for: " + mediaItem);
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					try{
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        String type = mExt != null?mime.getMimeTypeFromExtension(mExt):"application/*";

                        intent.setDataAndType(Uri.parse(picUrl), type);
                        startActivity(intent);
                    } catch(Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(),"No application found to open file", Toast.LENGTH_SHORT).show();
                        //Try launch with application selector
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(picUrl), "application/*");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
			        Log.d(TAG, "Couldn't open:  " + mediaType + "  " + mediaItem + " " + mediaItemId);
				}
				
			} catch (JSONException e) {
				Log.e(TAG,e.toString());
			}
        }
        
        // Checked apart from any attachment: a description that starts with a map or street view
        // prefix opens through ACTION_VIEW.
        String desc = current.getString(7);
	        
	    if (desc != null)
	    	if (desc.startsWith("http://maps.google.com/maps?")
	    			|| desc.startsWith("geo:<" )
	    			|| desc.startsWith("http://maps.googleapis.com/maps/api/streetview?")) {
		        Intent mapsActivity = new Intent(Intent.ACTION_VIEW,  Uri.parse(desc));
		    	startActivity(mapsActivity);	
	    	}
    }

    /**
     * Lets the host show or hide the description text without touching the rest of the header.
     */
    public void setDescriptionVisibility(int visibility){
        mDescriptionView.setVisibility(visibility);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only shown because onCreateView calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.cbug_details, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance)
    {
        super.onActivityCreated(savedInstance);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops any ongoing recognition when the fragment leaves the foreground.
        mRecognizer.stopListening();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Releases the recognizer; a failure is logged so super.onDestroy still runs.
        if (mRecognizer != null) {
            try{
                mRecognizer.destroy();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }


    /**
     * Toggles recognition: while VoiceListener reports listening it stops, otherwise it starts
     * free-form en-GB recognition with partial results and at most 2 results. Results go to
     * VoiceListener, which holds the comment field. A failure to start shows a toast instead.
     */
    public void onSpeak()
    {
        if (mVoiceListener.isIsListening())
        {
            mRecognizer.stopListening();
        }
        else
        {
            Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
            voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL , RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
            voiceIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,2);
            voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                    this.getClass().getPackage().getName());

            try
            {
                mRecognizer.startListening(voiceIntent);
            }
            catch(Exception e)
            {
                Toast.makeText(mContext, "Error initializing speech to text engine.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Click handler for the speak button, set in onCreateView.
     */
    private View.OnClickListener onSpeak_OnClick
            = new View.OnClickListener()
    {
        // Speak a sentence
        @Override
        public void onClick(View v)
        {
            onSpeak();
        }
    };


    /**
     * Does nothing when no view has focus, since the keyboard is hidden through the focused view's
     * window token.
     */
    public void hideSoftKeyboard()
    {
        if(getActivity().getCurrentFocus()!=null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Cross-fades from speak to send; used when text first appears or a preview is shown.
     */
    private void showSendHideSpeak(){
        // Set the send button to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        mSend.setAlpha(0f);
        mSend.setVisibility(View.VISIBLE);

        // Animate the send button to 100% opacity, and clear any animation
        // listener set on the view.
        mSend.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);

        // Animate the speak button to 0% opacity. After the animation ends,
        // set its visibility to GONE.
        mVoiceCapture.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mVoiceCapture.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The reverse cross-fade; used when the text becomes empty with no image, after a send, or
     * when the image is removed.
     */
    private void showSpeakHideSend(){
        // Set the speak button to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        mVoiceCapture.setAlpha(0f);
        mVoiceCapture.setVisibility(View.VISIBLE);

        // Animate the speak button to 100% opacity, and clear any animation
        // listener set on the view.
        mVoiceCapture.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);

        // Animate the send button to 0% opacity. After the animation ends,
        // set its visibility to GONE.
        mSend.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSend.setVisibility(View.GONE);
                    }
                });
    }

}
