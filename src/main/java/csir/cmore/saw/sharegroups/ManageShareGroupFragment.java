package csir.cmore.saw.sharegroups;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import csir.cmore.lib.models.Incident;

import okhttp3.Callback;

/**
 * The "Manage Sharing" tab: every share group of the account, switched on where the incident is
 * shared with it. The host activity makes the server calls.
 */
public class ManageShareGroupFragment extends Fragment {

    private static final String ARG_INCIDENT = "incident";

    private ManageShareGroupFragmentInteractionListener mListener;

    public static Fragment newInstance(Incident incident) {
        ManageShareGroupFragment fragment = new ManageShareGroupFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_INCIDENT, incident);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (ManageShareGroupFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ManageShareGroupRecyclerViewAdapter adapter = new ManageShareGroupRecyclerViewAdapter(
                (Incident) getArguments().getSerializable(ARG_INCIDENT), mListener);
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        adapter.loadItems();
        return list;
    }

    /**
     * Implemented by the host activity, which is also used as the adapter's Context.
     */
    public interface ManageShareGroupFragmentInteractionListener {
        void toggleShareGroup(ManageShareGroupRecyclerViewAdapter.ShareGroupItem item, Callback callback);

        void showErrorMessage(String message);

        void loadShareGroups(Callback callback);
    }
}
