/*
 * Shows every incident row from the incident provider as a swipeable detail page, newest local id
 * first. onCreate takes the server id of the incident to open from the launch extras, or from
 * saved state, and starts loader 0. onLoadFinished stores the cursor in mCursor. On the first load
 * it builds the adapter and pager, then jumps to the page whose server id matches, or to the page
 * matching the "ListLocalIndex" extra when no server id is set. Later loads only refresh the
 * adapter. The adapter and its position lookups all move the one shared cursor, so no caller can
 * rely on where it was left.
 */
package csir.cmore.saw;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.NotificationProcessor;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.sync.R;

import java.util.Set;

// Pages through the details of the incidents
public class DetailPagerActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "DetailPagerActivity";
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    private static final String KEY_POSITION = "CursorPosition";

    private ViewPager mViewPager;
    /**
     * Server id of the incident to show first; 0 means none was given, which sends the first load
     * to the local id lookup instead.
     */
    private long mId = 0;
    /**
     * Written with the last position the adapter built a fragment for.
     */
    private Integer mCurrentPage = 0;
    private DetailPagerAdapter mDetailPagerAdapter;
    private IncidentProcessor processor;
    /**
     * Cursor from the latest load, shared with the inner adapter; getItem, getPageTitle and the
     * position lookups all reposition it.
     */
    private Cursor mCursor;
    private Context mContext;
    /**
     * Makes sure the adapter and pager are wired only once; later loads reuse them.
     */
    private boolean mFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(true);
        mContext = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_pager);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);


        Log.d(TAG, "We on the restart...");

        //Extra Bundles - We need to pass the current server id of the incident we want to display.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // The "ListIndex" extra holds a server id; getLong yields 0 when the key is absent,
            // which counts as no id being given.
            mId = extras.getLong("ListIndex");
            NotificationProcessor notificationProcessor = new NotificationProcessor(mContext);
            // Opening from the extras path also marks every notification as read.
            notificationProcessor.markAllAsRead();
        } else {
            Log.d(TAG, "Saved Instance: " + savedInstanceState);
            if (savedInstanceState != null) {
                // Used only when the activity starts without extras, for example after it has been
                // recreated from saved state.
                mId = savedInstanceState.getLong("ListIndex");//TODO track down the ListIndex?
            }

        }

        processor = new IncidentProcessor(this); //TODO create an abstractProcessor?
        // onCreateLoader ignores both the loader id and the bundle, so passing null here is
        // enough.
        getSupportLoaderManager().initLoader(0, null, this); //TODO what are the loader bundles?


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the target server id under the same "ListIndex" key that onCreate and
        // onRestoreInstanceState read back.
        outState.putLong("ListIndex", mId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("ListIndex")) {
            mId = savedInstanceState.getLong("ListIndex");
        }
        Log.d(TAG, "Saved: " + mId);
        Set<String> keys = savedInstanceState.keySet();
        Log.d(TAG, keys.toString());

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        //TODO FIX Selection to just show the incidents from the current ShareGroup, need the saw database then?
        return new CursorLoader(DetailPagerActivity.this, INCIDENT_CONTRACT.CONTENT_URI, INCIDENT_CONTRACT.PROJECTION, null, null, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The adapter reads rows straight from this field, so it must be set before the adapter is
        // created or notified.
        mCursor = cursor; //TODO, can the cursor be closed???
        setProgressBarIndeterminateVisibility(false);

        //ViewPager has to be after mCursor
        if (mFirstLoad) {
            mFirstLoad = false;
            mDetailPagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mDetailPagerAdapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float v, int i2) {
                    //TODO
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Example: mId 42 makes the scan find the row whose column 1 equals 42, and the pager
            // opens at that row's position.
            if (mId != 0) {
                mViewPager.setCurrentItem(mDetailPagerAdapter.getPositionOfServerId(mId));
            } else {
                if (getIntent().getExtras() != null) {
                    // Column 0 of each row is compared with the "ListLocalIndex" extra; if that
                    // extra is missing, getLong gives 0.
                    mViewPager.setCurrentItem(mDetailPagerAdapter.getPositionOfLocalId(getIntent().getExtras().getLong("ListLocalIndex")));
                }
            }
        } else {
            // On later loads the pager and adapter stay in place; notifying makes them re-read
            // getCount and the pages from the new cursor.
            mDetailPagerAdapter.notifyDataSetChanged();
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (mCursor != null) {
            // Closes the cursor this activity last received when the loader is reset.
            mCursor.close();
        }
    }

    // Holds the detail fragments
    public class DetailPagerAdapter extends FragmentStatePagerAdapter {


        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        //See, this adapter doesn't care about the item, it just reads all from the cursor...
        @Override
        public Fragment getItem(int position) {
            // Builds a fresh DetailFragment whose arguments are copied column by column from the
            // cursor row at this position.
            Fragment fragment;
            mCursor.moveToPosition(position);
            mCurrentPage = position;

            fragment = new DetailFragment();
            Bundle args = new Bundle();
            String state;
            // Column 17 is the workflow state; a null there becomes "Pending" before it is put in
            // the arguments.
            state = mCursor.getString(17);


            args.putLong("_id", mCursor.getLong(0));
            args.putLong("serverId", mCursor.getLong(1));
            args.putString("description", mCursor.getString(6));
            args.putString("displayName", mCursor.getString(18));
            args.putString("picUrl", mCursor.getString(8));
            args.putFloat("latitude", mCursor.getFloat(10));
            args.putFloat("longitude", mCursor.getFloat(11));
            // Column 14 holds an int flag; only the value 1 maps to true.
            args.putBoolean("local", mCursor.getInt(14) == 1 ? true : false);
            args.putLong("ownerGroupId", mCursor.getLong(15));
            args.putString("timestamp", mCursor.getString(7));
            args.putString("nearestTown", mCursor.getString(19));
            if (state == null) {
                state = "Pending";
            }
            args.putString("workFlowState", state);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            // The page count is the cursor's row count, so it tracks each newly loaded cursor.
            return mCursor.getCount();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // Loads the Incident by the row's local id and uses its first tag name plus the row's
            // server id as the title. For example, tag "Fire" and server id 12 give "Fire 12".
            // With no tag the title is "Event 12". An IllegalStateException shows a toast,
            // finishes the activity and returns "Failed".
            String title;
            try {
                mCursor.moveToPosition(position);
                Incident event = processor.findById(mCursor.getLong(0));
                if (event != null) {
                    Tag tag = event.firstTag(getApplicationContext());
                    Long rIndex = mCursor.getLong(1);
                    if (tag != null) {
                        title = tag.getName() + " " + rIndex.toString();
                    } else {
                        title = "Event " + rIndex.toString();
                    }
                } else {
                    title = "Event not Fount"; //TODO, change this
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                Toast.makeText(mContext, "Failed to Load Incident data...", Toast.LENGTH_SHORT).show();
                finish();
                title = "Failed";
            }
            return title;
        }

        public int getPositionOfServerId(long serverId) {
            int position;
            // Scans the rows from the first one and returns the position of the first row whose
            // column 1 equals serverId. An empty cursor shows a toast and finishes the activity.
            // Either an empty cursor or no match returns -1.
            if (mCursor.moveToFirst()) {
                do {
                    if (mCursor.getLong(1) == serverId) {
                        position = mCursor.getPosition();
                        return position;
                    }
                } while (mCursor.moveToNext());

            } else {
                Toast.makeText(mContext, "Couldn't Load Incident", Toast.LENGTH_SHORT).show();
                finish();
            }

            return -1;
        }

    public int getPositionOfLocalId(long id) {
        int position;
        // Same linear scan as getPositionOfServerId but over column 0, the local id. An empty
        // cursor returns -1 without a toast or finish.
        if (!mCursor.moveToFirst()) {
            return -1;
        }
        do {
            if (mCursor.getLong(0) == id) { //TODO, make sure you are checking the right column
                position = mCursor.getPosition();
                return position;
            }
        } while (mCursor.moveToNext());

        return -1;
    }
}

}
