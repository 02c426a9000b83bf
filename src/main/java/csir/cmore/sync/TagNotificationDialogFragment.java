package csir.cmore.sync;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.applidium.headerlistview.HeaderListView;

/**
 * Tag-notification picker of the settings: the tags grouped by domain, each checked when its
 * events notify; TagHeaderListAdapter stores every change as it is made.
 */
public class TagNotificationDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = "Notify me of events tagged";
        HeaderListView headerListView = new HeaderListView(getActivity());
        TagHeaderListAdapter adapter = new TagHeaderListAdapter(getActivity(), title, headerListView);
        adapter.setActualList(headerListView.getListView());
        headerListView.setAdapter(adapter);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(headerListView)
                .setPositiveButton("Done", null)
                .create();
    }
}
