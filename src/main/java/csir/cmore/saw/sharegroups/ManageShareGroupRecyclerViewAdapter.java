/*
 * Shows an incident's share groups as rows with on/off switches, or a single loading, failed or
 * empty placeholder row. loadItems asks the listener for the incident's groups. On success it
 * builds one unchecked item per group that AccountHelper knows, checks those whose id appears in
 * the response (owner groups included) and swaps them in. The isFailed and isLoading flags, set by
 * the load callbacks on the UI thread, override the list in getItemCount and getItemViewType. A
 * switch click asks the listener to change that group and flips the item only when the response
 * succeeds.
 */
package csir.cmore.saw.sharegroups;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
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
 * {@link RecyclerView.Adapter} that lists the share groups of an {@link Incident} and lets the
 * {@link ManageShareGroupFragment.ManageShareGroupFragmentInteractionListener} toggle them.
 */
public class ManageShareGroupRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder treats any unknown code like
     * TYPE_EMPTY.
     */
    private final static String TAG = "ManageShareGroups";
    private final static int TYPE_LOADER = 0;
    private final static int TYPE_CONTENT = 1;
    private final static int TYPE_EMPTY = 2;
    private final static int TYPE_FAILED = 3;

    /**
     * Rows shown when neither flag is set; a successful load replaces the whole list on the UI
     * thread.
     */
    private final List<ShareGroupItem> mValues = new ArrayList<>();
    /**
     * Besides the interface, the listener is cast to Activity and Context, so it must be an
     * Activity.
     */
    private final ManageShareGroupFragment.ManageShareGroupFragmentInteractionListener mListener;
    private final Incident incident;

    /**
     * While either flag is set, the list is hidden behind one placeholder row.
     */
    private boolean isLoading = false;
    private boolean isFailed = false;

    public ManageShareGroupRecyclerViewAdapter(Incident incident, ManageShareGroupFragment.ManageShareGroupFragmentInteractionListener listener) {
        this.incident = incident;
        this.mListener = listener;

        // Starts in the loading state, so the spinner row shows until a load callback or
        // addItems/swapItems clears it; the constructor does not start a load itself.
        isLoading = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType){
            case TYPE_CONTENT:
                View pView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_sharegroup, parent, false);
                vh = new ShareGroupHolder(pView);
                break;
            case TYPE_LOADER:
                View lView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_infinite_loading, parent, false);
                vh = new LoadingViewHolder(lView);
                break;
            case TYPE_FAILED:
                View fView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_failed_loading, parent, false);
                vh = new FailedViewHolder(fView);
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
        // Only content rows touch mValues; then getItemCount equals mValues.size(), so position is
        // a valid index.
        if(getItemViewType(position) == TYPE_CONTENT){
            ShareGroupHolder holder = (ShareGroupHolder) viewHolder;
            holder.mItem = mValues.get(position);
            holder.bindView();
        }
    }

    /**
     * Appends and clears only isLoading; if isFailed is set, the failed row keeps showing.
     */
    public void addItems(List<ShareGroupItem> items) {
        mValues.addAll(items);
        isLoading = false;
        notifyDataSetChanged();
    }

    /**
     * Replaces the rows, with the same flag handling as addItems.
     */
    public void swapItems(List<ShareGroupItem> items) {
        mValues.clear();
        mValues.addAll(items);
        isLoading = false;
        notifyDataSetChanged();
    }

    public void loadItems() {
        // The callbacks hand every change to the adapter's state and every notify to the UI thread
        // through runOnUiThread.
        mListener.loadShareGroups(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailed();
                Log.d(TAG, "Done with the things...");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "Share Response: " + response.isSuccessful());
                // A non-successful response closes its body and shows the failed row.
                if(response.isSuccessful()) {
                    try{
                        final List<ShareGroupItem> items = new ArrayList<>();
                        // create all possible sharegroups with default value
                        AccountHelper accountHelper = new AccountHelper((Context) mListener);
                        // names and ids are parallel arrays; an id that is not a number, or fewer
                        // ids than names, throws, and the catch below shows the failed row.
                        String[] names = accountHelper.getShareGroupNames();
                        String[] ids = accountHelper.getShareGroupIds();
                        for (int i = 0; i < names.length; i++) {
                            // Every known group starts unchecked; messageId carries the incident's
                            // server id.
                            ShareGroupItem shareGroupItem = new ShareGroupItem(Long.parseLong(ids[i]), names[i], false, incident.getServerId());
                            items.add(shareGroupItem);
                        }

                        // add new values
                        JSONObject resp = new JSONObject(response.body().string());
                        // Both arrays must be present: getJSONArray throws on a missing key, which
                        // fails the whole load.
                        JSONArray dataGroups = resp.getJSONArray("dataGroups");
                        JSONArray userGroups = resp.getJSONArray("userGroups");

                        // A group listed in both arrays is simply set true twice; status is never
                        // set back to false here.
                        isAccessGranted(items, dataGroups);
                        isAccessGranted(items, userGroups);

                        ((Activity)mListener).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The rows change on the UI thread, between two layouts.
                                isLoading = false;
                                // Clearing isFailed lets a later successful load replace the
                                // failed row with content.
                                isFailed = false;
                                // replace the values
                                mValues.clear();
                                mValues.addAll(items);
                                notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        // Catches JSON, number-parsing and cast errors alike, so any of them ends
                        // in the failed row.
                        e.printStackTrace();
                        postFailed();
                    }
                } else {
                    response.close();
                    postFailed();
                }
            }
        });
    }

    /**
     * Ends a load as failed; run on the UI thread because it changes state read during layout.
     */
    private void postFailed() {
        ((Activity)mListener).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
                isFailed = true;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * A JSONException from getJSONObject stops the rest of this array but keeps the checks already
     * made.
     */
    private void isAccessGranted(List<ShareGroupItem> items, JSONArray dataGroups) {
        try {
            for(int i = 0; i < dataGroups.length(); i++)
                isAccessGranted(items, dataGroups.getJSONObject(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void isAccessGranted(List<ShareGroupItem> items, JSONObject dataGroup) {
        try {
            // A missing "id" throws before ownerGroup is read, so neither that group nor its
            // owners get checked.
            long id = dataGroup.getLong("id");
            isAccessGranted(items, id);

            // Recurses down the owner chain: an entry with id 7 whose ownerGroup has id 3 checks
            // both rows 7 and 3.
            if(dataGroup.has("ownerGroup")){
                isAccessGranted(items, dataGroup.getJSONObject("ownerGroup"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search that stops at the first match; an id with no row from AccountHelper is ignored
     * and adds no row.
     */
    private void isAccessGranted(List<ShareGroupItem> items, long id) {
        for(ShareGroupItem item : items) {
            if(item.sharegroupId == id){
                item.status = true;
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Precedence is failed, then loading, then empty, matching the conditions in getItemCount.
        if(isFailed)
            return TYPE_FAILED;

        if(isLoading)
            return TYPE_LOADER;

        if (mValues.size() == 0)
            return TYPE_EMPTY;

        return TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        // A failed load, loading or an empty list shows exactly one placeholder row; otherwise
        // there is one row per item.
        if(isFailed || isLoading || mValues.size() == 0)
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

    public class FailedViewHolder extends RecyclerView.ViewHolder {
        public FailedViewHolder(View view) {
            super(view);
        }

        @Override
        public String toString() {
            return super.toString() + "failed";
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
     * Row for one share group: its name and a switch bound to the item's status.
     */
    public class ShareGroupHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public final Switch mSwitchView;
        public ShareGroupItem mItem;

        public ShareGroupHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.share_group_name);
            mSwitchView = (Switch) view.findViewById(R.id.share_group_status);
        }

        public void bindView(){
            mContentView.setText(mItem.name);
            mSwitchView.setChecked(mItem.status);
            mSwitchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != mListener) {
                        // Captures the item at click time, since the holder may be rebound to
                        // another item before the response arrives.
                        final ShareGroupItem item = mItem;
                        // The switch already shows the new state, but item.status stays old until
                        // success; each path ends in notifyDataSetChanged, which rebinds the
                        // switch to item.status and so reverts it when the change failed.
                        mListener.toggleShareGroup(item, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d(TAG, "Failed to update sharegroups");
                                ((Activity)mListener).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mView.getContext(), "Failed to update share groups", Toast.LENGTH_SHORT).show();
                                        notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if(response.isSuccessful()){
                                    response.close();
                                    // toggle value
                                    item.status = !item.status;
                                } else {
                                    try {
                                        // Expects a JSON error body with a "Message" field; a
                                        // non-JSON body is only logged, and showErrorMessage is
                                        // called from the callback thread.
                                        String message = response.body().string();
                                        Log.e(TAG, "Error:" + message);
                                        JSONObject object = new JSONObject(message);
                                        mListener.showErrorMessage(object.getString("Message"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                ((Activity)mListener).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Mutable status is the switch state; messageId holds the incident's server id given at load
     * time.
     */
    public static class ShareGroupItem {
        public final long sharegroupId;
        public final String name;
        public boolean status;
        public final long messageId;

        public ShareGroupItem(long shareGroupID, String name, boolean status, long messageId) {
            this.name = name;
            this.status = status;
            this.messageId = messageId;
            this.sharegroupId = shareGroupID;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
