/*
 * Lists the names of the users in an incident's share groups, or one loading or empty placeholder
 * row. loadItems asks the listener for the users; a successful JSON array response becomes one
 * "first last" name per entry and replaces the list on the UI thread. A failed request, a
 * non-success response or bad JSON ends the load the same way, clearing isLoading and keeping the
 * rows already shown. The listener is cast to Activity, so it must be one.
 */
package csir.cmore.saw.sharegroups;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import csir.cmore.lib.models.Incident;
import csir.cmore.sync.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that lists the users of an {@link Incident}'s share groups, loaded
 * through the {@link UserShareGroupsFragment.UserShareGroupFragmentInteractionListener}.
 */
public class UserShareGroupRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = "ManageShareGroups";
    private final static int TYPE_LOADER = 0;
    private final static int TYPE_CONTENT = 1;
    private final static int TYPE_EMPTY = 2;
    private final static int TYPE_CONTENT_COUNT = 3;

    private final List<UserGroupItem> mValues = new ArrayList<>();
    private final UserShareGroupsFragment.UserShareGroupFragmentInteractionListener mListener;
    private final Incident incident;

    /**
     * When set, a single loader row replaces the list; it starts false, so before a load finishes
     * an empty list shows the empty row.
     */
    private boolean isLoading = false;

    public UserShareGroupRecyclerViewAdapter(Incident incident, UserShareGroupsFragment.UserShareGroupFragmentInteractionListener listener) {
        this.incident = incident;
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType){
            case TYPE_CONTENT:
                View pView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_usergroup, parent, false);
                vh = new UserGroupHolder(pView);
                break;
            case TYPE_LOADER:
                View lView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_infinite_loading, parent, false);
                vh = new LoadingViewHolder(lView);
                break;
            case TYPE_EMPTY:
            default:
                View eView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_empty, parent, false);
                vh = new EmptyViewHolder(eView);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only content rows index mValues; getItemCount equals mValues.size() then, so position is
        // in range.
        if(getItemViewType(position) == TYPE_CONTENT){
            UserGroupHolder holder = (UserGroupHolder) viewHolder;
            holder.mItem = mValues.get(position);
            holder.bindView();
        }
    }

    public void loadItems() {
        mListener.loadUserGroups(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ((Activity)mListener).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Failure keeps mValues as they were, so the old rows or the empty row
                        // stay on screen.
                        isLoading = false;
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()) {
                    try{
                        final List<UserGroupItem> items = new ArrayList<>();

                        // add new values
                        JSONArray usersArray = new JSONArray(response.body().string());
                        for(int i = 0; i < usersArray.length(); i++) {
                            // Create user group item.

                            JSONObject user = usersArray.getJSONObject(i);
                            Log.d(TAG, "Found: " + user.toString());
                            // An entry {"firstName":"A","lastName":"B"} becomes the name "A B";
                            // messageId carries the incident's server id.
                            UserGroupItem shareGroupItem = new UserGroupItem(user.getString("firstName") + " " + user.getString("lastName"), incident.getServerId());
                            items.add(shareGroupItem);
                        }
                        Log.d(TAG, "We have: " + items.size());

                        ((Activity)mListener).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The rows change on the UI thread, between two layouts.
                                isLoading = false;
                                // replace the values
                                mValues.clear();
                                mValues.addAll(items);
                                notifyDataSetChanged();
                            }
                        });
                        // Skips the close-and-fail path below; string() has already read the body.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached on a non-success response or a JSONException from parsing.
                response.body().close();
                // Ends the loading as a failed request does, on the UI thread.
                onFailure(call, new IOException(response.message()));
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Loading takes precedence over empty, matching getItemCount.
        if(isLoading)
            return TYPE_LOADER;

        if (mValues.size() == 0)
            return TYPE_EMPTY;

        return TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        // Loading or an empty list shows exactly one placeholder row; otherwise one row per user.
        if(isLoading || mValues.size() == 0)
            return 1;
        return mValues.size();
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public LoadingViewHolder(View view) {
            super(view);
            mView = view;
        }

        @Override
        public String toString() {
            return super.toString() + "Loading";
        }
    }


    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public EmptyViewHolder(View view) {
            super(view);
            mView = view;
        }

        @Override
        public String toString() {
            return super.toString() + "Loading";
        }
    }

    /**
     * Row showing one user's name; the view id share_group_name is looked up in the
     * fragment_usergroup layout.
     */
    public class UserGroupHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public UserGroupItem mItem;

        public UserGroupHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.share_group_name);
        }

        public void bindView(){
            mContentView.setText(mItem.name);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Display-only user entry; messageId holds the incident's server id given at load time.
     */
    public static class UserGroupItem {
        public final long messageId;
        public final String name;

        public UserGroupItem(String name, long messageId) {
            this.name = name;
            this.messageId = messageId;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
