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
 * The "Users With Access" tab: the names of the users who can see the incident. The host activity
 * makes the server call.
 */
public class UserShareGroupsFragment extends Fragment {

    private static final String ARG_INCIDENT = "incident";

    private UserShareGroupFragmentInteractionListener mListener;

    public static Fragment newInstance(Incident incident) {
        UserShareGroupsFragment fragment = new UserShareGroupsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_INCIDENT, incident);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (UserShareGroupFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UserShareGroupRecyclerViewAdapter adapter = new UserShareGroupRecyclerViewAdapter(
                (Incident) getArguments().getSerializable(ARG_INCIDENT), mListener);
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        adapter.loadItems();
        return list;
    }

    /**
     * Implemented by the host activity, which is also used as the adapter's Activity.
     */
    public interface UserShareGroupFragmentInteractionListener {
        void loadUserGroups(Callback callback);
    }
}
