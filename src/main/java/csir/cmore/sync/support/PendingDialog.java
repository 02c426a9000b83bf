package csir.cmore.sync.support;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import csir.cmore.sync.R;

/**
 * The "please wait" dialog of the screens on the framework fragment manager, shown while a server
 * request runs and dismissed by the screen when the answer or the sync broadcast arrives.
 */
public class PendingDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.progress_message));
		progressDialog.setIndeterminate(true);
		setCancelable(false);
		return progressDialog;
	}
}
