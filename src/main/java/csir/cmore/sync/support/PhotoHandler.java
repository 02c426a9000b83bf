package csir.cmore.sync.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import csir.cmore.lib.CmoreConstants;

import java.io.File;

/**
 * Starts the camera app on a new "&lt;millis&gt;.jpg" file in the media folder and returns that file
 * as a "file://" path, which the caller keeps for its onActivityResult.
 */
public class PhotoHandler {

	public static String callCameraIntent(Activity activity, int requestCode) {
		File imageFile = newImageFile(activity);
		activity.startActivityForResult(captureIntent(imageFile), requestCode);
		return "file://" + imageFile.getAbsolutePath();
	}

	public static String callCameraIntentFromFragment(Fragment fragment, int requestCode) {
		File imageFile = newImageFile(fragment.getActivity());
		fragment.startActivityForResult(captureIntent(imageFile), requestCode);
		return "file://" + imageFile.getAbsolutePath();
	}

	private static File newImageFile(Context context) {
		File folder = new File(CmoreConstants.getMediaFolder(context));
		folder.mkdirs();
		return new File(folder, System.currentTimeMillis() + ".jpg");
	}

	private static Intent captureIntent(File imageFile) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		return intent;
	}
}
