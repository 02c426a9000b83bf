package csir.cmore.saw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.sync.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * This class sets off the Camera Intent and processes the
 * image coming back.
 * 
 * It works out the picture's URI and the picture's rotation 
 * from the media store, falling back to the camera's
 * response intent for the URI.
 *
 */
public class TakePhotoActivity extends Activity {
	//Logging
	public static final String TAG = TakePhotoActivity.class.getName();

	//Format of the saved timestamp
	public static final String SIMPLE_DATE_FORMAT = "yyyyMMdd_HHmmss";

	//Response from camera
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * These keys carry the picture's uri string and rotation to the next activity.
	 */
	public static final String CAMERA_PIC_URI_FOR_UPLOAD = "csir.cmore.CAMERA_PIC_URI_FOR_UPLOAD";
	public static final String CAMERA_PIC_ORIENTATION_FOR_UPLOAD = "csir.cmore.CAMERA_PIC_ORIENTATION_FOR_UPLOAD";

	//Used for saving the instance state of this activity
	private static final String CAMERA_PIC_URI_STATE = "csir.cmore.CAMERA_PIC_URI_STATE";
	private static final String DATE_CAMERA_INTENT_STARTED_STATE = "csir.cmore.mDateIntentStarted";
	private static final String ROTATE_X_DEGREES_STATE = "csir.cmore.ROTATE_X_DEGREES_STATE";

	//The date/time of the moment before the camera intent was launched
	private Date mDateIntentStarted = null;
	//The picture's Uri
	private Uri mCameraPicUri = null;
	//The picture's rotation
	private int mRotateXDegrees = 0;
	//Stores the ID of the incident
	private Long mNewId = null;
	//The context of the activity
	private Context mContext;
	//Boolean, true if this has been called from the widget
	private boolean mFromWidget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		//Get parameters from activity intent
		Intent intent = getIntent();
		mContext = this;
		// This is 0 when the caller passed no IncidentId.
		mNewId = intent.getLongExtra("IncidentId", 0);
		mFromWidget = intent.getBooleanExtra("Called from widget", false);

		// The camera launches only on first creation. After recreation, state comes back through
		// onRestoreInstanceState and the camera result arrives without a second launch.
		if(savedInstanceState==null){
			//Check SD card is present and mounted
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				//Start the camera app
				startCameraIntent();
			}else{
				showWarningDialog(getString(R.string.error_sd_card_not_mounted));
			}
		}
	}
	
	private void startCameraIntent(){
		try{
			//Get the date before we start camera intent
			mDateIntentStarted = new Date();

			// Capture an image with the camera app.
			Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// On the listed builds, or when the maker is none of samsung, sony or lge, the camera
			// is told where to write the file. Otherwise no output is given, and the picture is
			// found in the media store in onTakePhotoActivityResult.
			String manufacturer   = Build.MANUFACTURER.toLowerCase();
	        String display        = Build.DISPLAY.toLowerCase();

	        if (display.contains("aosp") || display.contains("aokp") || display.contains("asylum")
	        		|| display.contains("rootbox") || display.contains("cyanogen")
		        	|| display.contains("cm_") || display.contains("slim_")
			        || (!manufacturer.contains("samsung") && !manufacturer.contains("sony") && !manufacturer.contains("lge"))) {
	        	//Make a folder if we need to
				File temp = new File(CmoreConstants.getMediaFolder(this));
	        	if(!temp.exists()) temp.mkdir();

				//Tell the imageCaptureIntent how to name the photos
				File imageFile = new File(CmoreConstants.getMediaFolder(this) + File.separator + System.currentTimeMillis() + ".jpg");
				// This is saved in onSaveInstanceState so it survives recreation while the camera
				// app is in front.
				mCameraPicUri  = Uri.fromFile(imageFile);
				Log.d(TAG, "Adding extra to intent: " + mCameraPicUri.toString());
				imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPicUri);
			}

			startActivityForResult(imageCaptureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}catch(ActivityNotFoundException e){
			showWarningDialog(getString(R.string.error_could_not_take_photo));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		//Save date of picture activity being started
		if(mDateIntentStarted != null){
			// Saving as yyyyMMdd_HHmmss drops milliseconds. A start at 12:30:45.800 is restored as
			// 12:30:45.000, which is then used in the DATE_TAKEN check.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
			savedInstanceState.putString(DATE_CAMERA_INTENT_STARTED_STATE, simpleDateFormat.format(mDateIntentStarted));
		}
		//Save uri of picture
		if(mCameraPicUri != null){
			savedInstanceState.putString(CAMERA_PIC_URI_STATE, mCameraPicUri.toString());
		}
		savedInstanceState.putInt(ROTATE_X_DEGREES_STATE, mRotateXDegrees);

		//Save the ID of the incident
		savedInstanceState.putLong("IncidentId", mNewId);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		//Restore date of picture activity being started
		if(savedInstanceState.containsKey(DATE_CAMERA_INTENT_STARTED_STATE)){
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
				mDateIntentStarted = simpleDateFormat.parse(savedInstanceState.getString(DATE_CAMERA_INTENT_STARTED_STATE));
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		//Restore uri of picture
		if(savedInstanceState.containsKey(CAMERA_PIC_URI_STATE)){
			mCameraPicUri = Uri.parse(savedInstanceState.getString(CAMERA_PIC_URI_STATE));
		}
		//Restore the rotation of the picture
		mRotateXDegrees = savedInstanceState.getInt(ROTATE_X_DEGREES_STATE);
		mNewId = savedInstanceState.getLong("IncidentId");
	}

	/**
	 * Processes camera app being switched out of.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				onTakePhotoActivityResult(requestCode, resultCode, data);
				break;
			default:
				break;
		}
	}

	/**
	 * Takes the newest media store image (highest _ID) and accepts it only if DATE_TAKEN is after
	 * the camera launch. With a preset uri, rotation is read from the file and that row serves only
	 * as the check. Without one, the row's path and ORIENTATION are used. If neither yields a
	 * uri, the camera's reply intent is tried.
	 */
	private void onTakePhotoActivityResult(int requestCode, int resultCode, Intent data){
		//If the picture was taken
		if(resultCode == RESULT_OK){
			//Get URI of image based on time
			Uri tempCameraPicUri = null;
			Date dateOfPicture = null;
			Cursor myCursor = null;
			try{
				if(mCameraPicUri != null) mRotateXDegrees = BitmapHelper.degreesToRotate(mCameraPicUri);
				String[] largeFileProjection = {
					MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.Media.ORIENTATION,
					MediaStore.MediaColumns.DATE_TAKEN
				};

				final String myLargeFileSelection = null;
				final String[] myLargeFileArguments = null;
				final String myLargeFileOrder = MediaStore.Images.ImageColumns._ID + " DESC";

				myCursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						largeFileProjection,
						myLargeFileSelection,
						myLargeFileArguments,
						myLargeFileOrder);

				// With no images, moveToFirst returns false and the getString below throws. The
				// catch then leaves mCameraPicUri as it was.
				myCursor.moveToFirst();//Get the latest picture

				final String largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));

				tempCameraPicUri = Uri.fromFile(new File(largeImagePath));
				if(tempCameraPicUri != null){
					// DATE_TAKEN is milliseconds since the epoch.
					dateOfPicture = new Date(myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)));
					// If the start date was not restored, after(null) throws and the catch skips
					// this step. A preset uri then keeps the rotation read from its file above.
					if(dateOfPicture != null
							&& dateOfPicture.after(mDateIntentStarted)){
						if(mCameraPicUri == null){
							mCameraPicUri = tempCameraPicUri;
							mRotateXDegrees = myCursor.getInt(myCursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
						}else{
							mRotateXDegrees = BitmapHelper.degreesToRotate(mCameraPicUri);
						}
					}
				}
			}catch(Exception e){
				Log.e(TAG, "Exception - obtaining the picture's uri failed: " + e.toString());
			}finally{
				if(myCursor != null) myCursor.close();
			}

			//See if we can find the image from the intent
			if(mCameraPicUri == null){
				// A null intent throws here and shows the warning. A null getData() leads to the
				// warning below instead.
				try {
					mCameraPicUri = data.getData();
				} catch(Exception e) {
					showWarningDialog(getString(R.string.error_could_not_take_photo));
					return;
				}
			}

			if (mCameraPicUri != null) {
				//Pass the mCameraPicUri and mRotateXDegrees to the next activity
				Intent myIntent;

				if(mFromWidget) {
					myIntent = new Intent(TakePhotoActivity.this,
							CreateTagShortActivity.class);
				}else{
					myIntent = new Intent(TakePhotoActivity.this,
							CreateIncidentActivity.class);
				}

				//Pass the picture's uri
				myIntent.putExtra(CAMERA_PIC_URI_FOR_UPLOAD, mCameraPicUri.toString());
				//Pass the picture's orientation
				myIntent.putExtra(CAMERA_PIC_ORIENTATION_FOR_UPLOAD, mRotateXDegrees);
				//Pass the id of the incident
				myIntent.putExtra("IncidentId", mNewId);
				startActivity(myIntent);
				// Finishing keeps Back from returning to this screen.
				finish();
			} else {
				showWarningDialog(getString(R.string.error_could_not_take_photo));
			}
		}else if (resultCode == RESULT_CANCELED) {
			// Any result other than OK returns to the create screen with the incident id.
			cancelActivity();
		} else {
			cancelActivity();
		}
	}

	/**
	 * The dialog cannot be cancelled, and pressing OK also leaves through cancelActivity. Every
	 * error therefore ends on the create screen.
	 */
	private void showWarningDialog(String message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(this.getResources().getString(R.string.warning_dialog_heading));
		// set dialog message
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						cancelActivity();
					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	private void cancelActivity() {//Create the intent and start it
		Intent myIntent;

		if(mFromWidget) {
			myIntent = new Intent(TakePhotoActivity.this,
					CreateTagShortActivity.class);
		}else{
			myIntent = new Intent(TakePhotoActivity.this,
					CreateIncidentActivity.class);
		}

		//Pass the ID of the incident
		myIntent.putExtra("IncidentId", mNewId);
		startActivity(myIntent);
		finish();
	}
}
