/*
 * Takes a single photo for an observation and hands it off for upload. On first creation it
 * launches the camera and keeps only the target file name. On a successful result it moves the
 * file from the media folder into the watch folder. onActivityResult ends with finish in every
 * case.
 */
package csir.cmore.saw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import csir.cmore.lib.CmoreConstants;
import csir.cmore.sync.support.PhotoHandler;

import java.io.File;

public class ObservationActivity extends Activity {

    private static final int CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final String TAG = "ObservationActivity";
    private String mImageFilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera writes the photo into the media folder. Only its file name is kept for
        // onActivityResult.
        if (savedInstanceState != null)
            mImageFilename = savedInstanceState.getString("imageFilename");
        else
            mImageFilename = new File(PhotoHandler.callCameraIntent(this, CAPTURE_IMAGE_REQUEST_CODE)).getName();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the name across recreation; onCreate reads it back and does not launch the camera
        // a second time.
        outState.putString("imageFilename", mImageFilename);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes other than OK and CANCELED leave the file unmoved and the name kept.
        if (resultCode == RESULT_OK) {
            String filePath = CmoreConstants.getMediaFolder(this) + File.separator + mImageFilename;
            File imageFile = new File(filePath);
            // renameTo returns false instead of throwing, so a failed move is reported to the user
            // here.
            if (imageFile.renameTo(new File(CmoreConstants.getWatchFolder(this) + File.separator + mImageFilename))) {
                Log.d(TAG, "Created image for upload: " + CmoreConstants.getWatchFolder(this) + File.separator + mImageFilename);
                Toast.makeText(this, "Observation will be uploaded", Toast.LENGTH_SHORT).show();
            } else {
                Log.e(TAG, "Could not move image for upload: " + filePath);
                Toast.makeText(this, "Observation could not be saved for upload", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == RESULT_CANCELED)
            mImageFilename = null;

        finish();
    }
}
