/*
 * Shows the incident list in a RecyclerView fed by a cursor loader over the incident provider,
 * newest first, excluding rows whose messageType is "system". The loader's selection lives in
 * mConstraint and mConstraintArgs; the search box rewrites them and restarts the loader, so each
 * reload uses the latest filter. Each load also reads up to 50 incidents and, in the background,
 * fills in missing picture URLs from their first tag. Sync starts from pull-to-refresh or the
 * menu, and a receiver kept for the fragment's lifetime drives the refresh spinner from
 * "SyncStatus" broadcasts.
 */
package csir.cmore.saw;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;

import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.saw.util.GracefulCursorLoader;
import csir.cmore.saw.util.IncidentListCursorAdapter;
import csir.cmore.sync.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows list of incidents.
 */
public class IncidentListFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "IncidentListFragment";
    /**
     * Intent extra key under which createEventAndShowForm passes the new row id to
     * CreateIncidentActivity.
     */
    public static final String NEW_INCIDENT_ID = "IncidentId";
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    public static final String KEY_LIST_ID = "ListIndex";
    public static final String KEY_LOCAL_LIST_ID = "ListLocalIndex";
    /**
     * Checked in onActivityResult to refresh the adapter when an activity started with this code
     * returns.
     */
    public static final int INCIDENT_PAGER_REQUEST_CODE = 0x1;

    private IncidentListCursorAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mListView;
    private TextView mEmptyPromptView;

    /**
     * Selection with one placeholder. Rows with a null messageType are kept explicitly, because in
     * SQL "!=" alone is never true for NULL.
     */
    private String mConstraint = "(messageType is null OR messageType != ?)";
    private String[] mConstraintArgs = {"system"};
    private SyncReceiver mSyncReceiver;
    /**
     * The same "SyncStatus" string is both the broadcast action listened for and the extra key
     * read in SyncReceiver.
     */
    private IntentFilter mAction = new IntentFilter("SyncStatus");
    private View mReinstallPromptView;
    private View mCallToActionButton;

    public static IncidentListFragment newInstance() {
        return new IncidentListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSyncReceiver = new SyncReceiver();
        // Registered here and unregistered in onDestroy, so the pair spans the fragment's whole
        // life.
        getActivity().registerReceiver(mSyncReceiver, mAction);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        getActivity().unregisterReceiver(mSyncReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        // Set up the activity components
        mRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.list_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh turns the spinner on by itself; SyncReceiver turns it off when a
                // finished status arrives.
                IncidentData.syncNow(getActivity());
            }
        });
        FloatingActionButton buttonTest = (FloatingActionButton) v.findViewById(R.id.fab);
        buttonTest.show(true);
        buttonTest.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            createEventAndShowForm();
          }
        });

        mEmptyPromptView = (TextView) v.findViewById(android.R.id.empty);
        mReinstallPromptView = v.findViewById(R.id.error);
        mCallToActionButton = v.findViewById(R.id.callToAction);

        mListView = (RecyclerView) v.findViewById(R.id.list);
        // Must run after mListView is bound, since setupData attaches the adapter to it.
        setupData();
        return v;
    }
    public void createEventAndShowForm() {
      // A row is inserted before the form opens, so the form edits an existing record. Its id
      // comes from the last path segment of the returned URI; for example, a URI ending in "/17"
      // gives 17.
      Uri newUri = IncidentData.insert(getActivity().getContentResolver(), "New incident");
      Intent intent = new Intent(getActivity(), CreateIncidentActivity.class);
      long id = Long.parseLong(newUri.getLastPathSegment());
      intent.putExtra(NEW_INCIDENT_ID, id);
      startActivity(intent);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case INCIDENT_PAGER_REQUEST_CODE:
                // Refresh list
                mAdapter.notifyDataSetChanged();
                break;
            default:
                // not done here
                break;
        }
    }

    private void setupData() {
        // The adapter starts with no cursor, and onLoadFinished supplies one through swapCursor.
        // Loader id 0 is the same id the search box restarts.
        mAdapter = new IncidentListCursorAdapter(getActivity(), null);
        getLoaderManager().initLoader(0, null, this);
        mListView.setAdapter(mAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorting by _id descending puts the newest rows first. The selection is read only when
        // the loader is created, which is why the search restarts the loader.
        return new GracefulCursorLoader(getActivity(),
                INCIDENT_CONTRACT.CONTENT_URI,
                INCIDENT_CONTRACT.PROJECTION,
                mConstraint,
                mConstraintArgs,
                "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A count of -1 is treated as an error state: the empty prompt is hidden, the reinstall
        // prompt is shown, and its button opens the app's market listing. In this case the adapter
        // keeps whatever cursor it had.
        if (data != null && data.getCount() == -1) {
            mEmptyPromptView.setVisibility(View.GONE);
            mReinstallPromptView.setVisibility(View.VISIBLE);
            mCallToActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=csir.cmore.saw")));
                }
            });
        } else {
            if (data != null && data.getCount() > 0) {

                mEmptyPromptView.setVisibility(View.GONE);
                mReinstallPromptView.setVisibility(View.GONE);

                // load items ...
                List<Incident> incidents = new ArrayList<>();
                int i = 0;
                // Rewinds to before the first row so the loop starts at row 0 wherever the cursor
                // was left. The check i++ < 50 caps the preload, so 120 rows yield 50 incidents.
                data.moveToPosition(-1);
                while (i++ < 50 && data.moveToNext()) {
                    Incident incident = new Incident();
                    incident.loadEntity(data);
                    incidents.add(incident);
                }
                // Put back on the first row before the same cursor is handed to the adapter.
                data.moveToFirst();

                // load images ...
                loadEventIconsAsync(incidents);

            } else {
                mEmptyPromptView.setVisibility(View.VISIBLE);
                mReinstallPromptView.setVisibility(View.GONE);
            }

            // Empty and null results are passed on too, so outside the error case the adapter
            // always holds the latest load.
            mAdapter.swapCursor(data);
        }
    }

    public void loadEventIconsAsync(List<Incident> incidents) {
        // Runs on an AsyncTask worker thread and only does provider writes and tag icon download
        // requests, never view updates.
        new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                try {
                    List<Incident> incidents = (List<Incident>) params[0];
                    for (Object entity : incidents) {
                        Incident incident = (Incident) entity;


                        String indicentPicUrl = incident.getPicUrl();
                                String picUrl = indicentPicUrl;

                        // get the icon
                        if (indicentPicUrl == null) {

                            Tag tag = incident.firstTag(getActivity());
                            if (tag != null && tag.getIconId() != null
                                    && tag.getIconId() != 0) {
                                picUrl = tag.getPicUrl();
                                if (TextUtils.isEmpty(picUrl)) {
                                    TagHelper.downloadIconAsync(tag, getActivity());
                                    Log.d(TAG, "PreLoad (tag): " + tag.getName());
                                }
                            }
                        }

                        // save image url
                        if (!incident.getServerId().equals(0L) && TextUtils.isEmpty(indicentPicUrl) && (!TextUtils.isEmpty(picUrl))) {
                            ContentValues values = new ContentValues();

                            values.put("picUrl", picUrl);
                            IncidentData.update(getActivity().getContentResolver(),
                                    incident.getId(),
                                    values);
                            Log.d(TAG, "PreLoad (event): " + incident.getDescription());
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a failed cast of params, ends the whole pass, so
                    // incidents after the failing one are skipped.
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(incidents);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }

    //Override OnOptionsItemSelected to trigger sync
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.listSync:
                // The spinner is turned on only when a new sync was actually requested. If one was
                // already pending, nothing changes here.
                if (IncidentData.syncNow(getActivity())) {
                    mRefreshLayout.setRefreshing(true);
                }

                break;
            // Consumed without action; filtering is handled by the SearchView attached in
            // onCreateOptionsMenu.
            case R.id.list_filter:

                break;
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the action bar.
                NavUtils.navigateUpFromSameTask(getActivity());
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate menu resource file.
        inflater.inflate(R.menu.list_menu, menu);

        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.list_filter);

        // Uses the action bar's themed context so the search field matches the bar. The cast
        // requires the host to be an AppCompatActivity with a support action bar.
        SearchView searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar()
                .getThemedContext());
        // The search field collapses into the filter item and expands when that item is tapped.
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling, since
                    // filtering already happens as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // '^' is the LIKE escape character, so '^', '%' and '_' match only themselves.
                    // For example, "a_b" is bound as "%a^_b%".
                    if (query != null)
                        query = query.replace("^", "^^").replace("%", "^%").replace("_", "^_");

                    // the search text is bound as an argument, not spliced into the SQL
                    mConstraint = "(messageType is null OR messageType != ?)"
                            + " AND description LIKE ? ESCAPE '^'";
                    mConstraintArgs = new String[]{"system", "%" + query + "%"};
                    // Restarting loader 0 discards the old query and runs onCreateLoader again
                    // with the new selection and arguments.
                    getLoaderManager().restartLoader(0, null, IncidentListFragment.this);
                    return true;
                }
            });
        }
    }

    public class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // getBoolean yields false when the key is absent, so a broadcast that has extras
                // but lacks this key counts as finished.
                Boolean isSyncing = extras.getBoolean("SyncStatus");
                if (isSyncing) {
                    mRefreshLayout.setRefreshing(true);
                } else {
                    // stop refreshing and show toast
                    mRefreshLayout.setRefreshing(false);
                    // Shown for every finished status received, whichever code started the sync.
                    Toast.makeText(getActivity(), "Done Synchronising", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
