/*
 * Shows two tabbed pages for one incident, found by the local id passed in the launching intent.
 * The activity is also the listener both pages call to reach the server. For each call it builds a
 * request through ShareGroupActions and enqueues it with the page's OkHttp callback, so results
 * reach that callback, not this class. onCreate sets incident and shareGroupActions, and the
 * listener methods read both.
 */
package csir.cmore.saw;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.models.Incident;
import csir.cmore.lib.network.ShareGroupActions;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.saw.sharegroups.ManageShareGroupFragment;
import csir.cmore.saw.sharegroups.ManageShareGroupRecyclerViewAdapter;
import csir.cmore.saw.sharegroups.UserShareGroupsFragment;
import csir.cmore.sync.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;

public class ManageShareGroupsActivity extends AppCompatActivity implements ManageShareGroupFragment.ManageShareGroupFragmentInteractionListener, UserShareGroupsFragment.UserShareGroupFragmentInteractionListener {

    /**
     * Intent extra key for the incident's local row id, read as a long; callers must use this key.
     */
    public static final String KEY_ROOT_ID = "incidentId";
    public static final String TAG = "mShareGroupsActivity";

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * Handed to both pages by the adapter; its server id, not its local id, is sent in the load
     * requests.
     */
    private Incident incident;
    private ShareGroupActions shareGroupActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_share_groups);
        Toolbar toolbar = (Toolbar) findViewById(csir.cmore.lib.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra yields the default 0, which is treated as no incident.
        long rootid = getIntent().getLongExtra(KEY_ROOT_ID, 0);

        // Returning after finish skips the rest of onCreate, so the adapter and ShareGroupActions
        // are never created.
        if (rootid == 0) {
            Toast.makeText(this, "Need incident", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Looked up before the adapter is built because the adapter's constructor passes it to
        // both fragments.
        incident = new IncidentProcessor(this).findById(rootid);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs take their labels from SectionsPagerAdapter.getPageTitle, one per adapter position.
        tabLayout.setupWithViewPager(mViewPager);

        shareGroupActions = new ShareGroupActions(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up arrow, enabled in onCreate, behaves like the back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void toggleShareGroup(ManageShareGroupRecyclerViewAdapter.ShareGroupItem item, Callback callback) {
        try {
            if (item.status) {
                shareGroupActions.asyncableRemoveFromShareGroup(item.messageId, item.sharegroupId).enqueue(callback);
            } else {
                shareGroupActions.asyncableShareWithShareGroup(item.messageId, item.sharegroupId).enqueue(callback);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void showErrorMessage(String message) {
        // Anchored to the ViewPager, so the message shows over whichever page is visible.
        Snackbar.make(mViewPager, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void loadUserGroups(Callback callback) {
        Call call = null;
        try {
            call = shareGroupActions.asyncableGetUserWithAccess(incident.getServerId());
            call.enqueue(callback);
        } catch (Exception e) {
            // call is still null if building the request threw, and the callback is told either
            // way. The cause is wrapped because Callback.onFailure accepts only an IOException.
            callback.onFailure(call, new IOException(e));
            e.printStackTrace();
        }
    }

    @Override
    public void loadShareGroups(Callback callback) {
        Call call = null;
        try {
            call = shareGroupActions.asyncableGetGroupsWithAccess(incident.getServerId());
            call.enqueue(callback);
        } catch (Exception e) {
            callback.onFailure(call, new IOException(e));
            e.printStackTrace();
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Empty public constructor lets the framework recreate the fragment, with arguments
         * restored from its Bundle.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_manage_share_groups, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            // Needs the arguments set by newInstance; a fragment built with the bare constructor
            // has no arguments here.
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }

    /**
     * Non-static so its constructor can read the activity's incident. Both fragments are created
     * once, up front, and getItem returns those same instances: position 0 is
     * ManageShareGroupFragment, position 1 is UserShareGroupsFragment.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments.add(ManageShareGroupFragment.newInstance(incident));
            fragments.add(UserShareGroupsFragment.newInstance(incident));
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Two fragments are added, so positions run from 0 to 1.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Manage Sharing";
                case 1:
                    return "Users With Access";
                case 2:
                    return "Share Groups";
            }
            return null;
        }
    }
}
