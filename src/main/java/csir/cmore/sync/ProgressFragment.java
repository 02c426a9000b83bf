/*
 * Shows a blocking progress dialog: an indeterminate spinner titled with the profile action
 * string, which the user cannot cancel.
 */
package csir.cmore.sync;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressFragment extends DialogFragment{
	
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(R.string.profile_action);
		progressDialog.setMessage(getString(R.string.progress_message));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// The fragment's own flag is set as well, because DialogFragment applies its cancelable
		// setting to the dialog it hosts.
		setCancelable(false);

	      return progressDialog;
	}

}
