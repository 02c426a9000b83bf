package csir.cmore.sync.authenticator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Server picker of the login screen: a single-choice list of the "serverNames" argument with the
 * "selection" argument checked (-1 for none). A pick is passed to the activity's setServer.
 */
public class ServerDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(args.getStringArray("serverNames"), args.getInt("selection"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((OnTagNotificationSelectInteraction) getActivity()).setServer(which);
                                dismiss();
                            }
                        })
                .create();
    }
}
