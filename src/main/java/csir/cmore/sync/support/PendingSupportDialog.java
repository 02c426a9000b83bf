package csir.cmore.sync.support;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import csir.cmore.sync.R;

/**
 * PendingDialog for the screens on the support fragment manager.
 */
public class PendingSupportDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.progress_message));
		progressDialog.setIndeterminate(true);
		setCancelable(false);
		return progressDialog;
	}
}
