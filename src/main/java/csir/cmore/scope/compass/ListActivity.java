/*
 * Shows radar points handed over in the launching Intent as four swipeable pages tied to
 * action-bar tabs: geo users, incidents, interests and a manual coordinate entry page. The
 * observer's latitude, longitude and altitude and the point list are read from Intent extras in
 * onCreate, held in fields, and written to and read back from the instance-state Bundle under the
 * same keys. The public getters give hosted fragments the position and freshly filtered, sorted
 * arrays of one point type. Tab selection and page swipes drive each other, so tab index and page
 * index stay equal.
 */
package csir.cmore.scope.compass;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import csir.cmore.scope.RadarPoint;
import csir.cmore.scope.RadarPointData;
import csir.cmore.sync.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ListActivity extends FragmentActivity implements
	ActionBar.TabListener {
    @SuppressWarnings("unused")
	private static final String TAG = "ListActivity";

   
    /**
     * One key serves both the Intent extra and the saved Bundle, so the caller and the
     * state-saving code must use this exact name.
     */
    private static final String KEY_RADAR_POINTS = "RadarPoints";

    private double mLat;
    private double mLong;
    private double mAlt;

    private ArrayList<RadarPoint> mRadarPoints;

    TargetsPagerAdapter mTargetsPagerAdapter;
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_cscope_list);

	Intent intent = getIntent();
	// Missing extras fall back to 0, so an Intent without a position puts the observer at 0,0 with
	// altitude 0; the key spellings, including lowercase "altitude", must match the caller and
	// onSaveInstanceState.
	mLat = intent.getDoubleExtra("Latitude", 0);
	mLong = intent.getDoubleExtra("Longitude", 0);
	mAlt = intent.getDoubleExtra("altitude", 0);

	mRadarPoints = intent.getParcelableArrayListExtra(KEY_RADAR_POINTS);

	final ActionBar actionBar = getActionBar();
	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

	actionBar.setDisplayHomeAsUpEnabled(true);

	// Create the adapter that will return a fragment for each tab.
	mTargetsPagerAdapter = new TargetsPagerAdapter(getSupportFragmentManager());

	// Set up the ViewPager with the sections adapter.
	mViewPager = (ViewPager) findViewById(R.id.pager);
	mViewPager.setAdapter(mTargetsPagerAdapter);

	// A swipe selects the matching tab, whose listener then sets the pager to the page it already
	// shows.
	mViewPager
		.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
		    @Override
		    public void onPageSelected(int position) {

			actionBar.setSelectedNavigationItem(position);
		    }
		});

	// Add one tab per page, specifying the tab's text and TabListener
	for (int i = 0; i < mTargetsPagerAdapter.getCount(); i++) {
	    actionBar.addTab(actionBar.newTab()
		    .setText(mTargetsPagerAdapter.getPageTitle(i))
		    .setTabListener(this));
	}
    }

    @Override
    protected void onResume() {
	super.onResume();

    }

    /**
     * Builds a new list on every call, so callers get a separate sorted copy in RadarPoint's
     * natural order, or an empty array when no incidents are present.
     */
    public RadarPoint[] getIncidents() {
	List<RadarPoint> results = new ArrayList<RadarPoint>();

	for (RadarPoint rp : mRadarPoints) {
	    if (rp.getType() == RadarPointData.Type.Incident) {
		results.add(rp);
	    }
	}

	Collections.sort(results);
	return results.toArray(new RadarPoint[results.size()]);
    }

    /**
     * Same filter-and-sort as getIncidents, keeping only GeoUser points.
     */
    public RadarPoint[] getGeoUsers() {
	List<RadarPoint> results = new ArrayList<RadarPoint>();

	for (RadarPoint rp : mRadarPoints) {
	    if (rp.getType() == RadarPointData.Type.GeoUser) {
		results.add(rp);
	    }
	}

	Collections.sort(results);
	return results.toArray(new RadarPoint[results.size()]);
    }

    /**
     * Same filter-and-sort as getIncidents, keeping only Interest points.
     */
    public RadarPoint[] getInterests() {
	List<RadarPoint> results = new ArrayList<RadarPoint>();

	for (RadarPoint rp : mRadarPoints) {
	    if (rp.getType() == RadarPointData.Type.Interest) {
		results.add(rp);
	    }
	}
	
	Collections.sort(results);
	return results.toArray(new RadarPoint[results.size()]);
    }

    public double getAlt() {
	return mAlt;
    }

    public double getLat() {
	return mLat;
    }

    public double getLong() {
	return mLong;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	// Stores the same four values under the Intent's keys, so a recreated activity restores them
	// here rather than relying on the Intent alone.
	super.onSaveInstanceState(savedInstanceState);

	savedInstanceState.putDouble("Latitude", mLat);
	savedInstanceState.putDouble("Longitude", mLong);
	savedInstanceState.putDouble("altitude", mAlt);
	savedInstanceState.putParcelableArrayList(KEY_RADAR_POINTS,
		mRadarPoints);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
	// Runs after onCreate, so these saved values replace the ones read from the Intent.
	super.onRestoreInstanceState(savedInstanceState);
	mLat = savedInstanceState.getDouble("Latitude");
	mLong = savedInstanceState.getDouble("Longitude");
	mAlt = savedInstanceState.getDouble("altitude");
	mRadarPoints = savedInstanceState.getParcelableArrayList(KEY_RADAR_POINTS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean result;

	switch (item.getItemId()) {
	// The Up arrow enabled in onCreate arrives as android.R.id.home; navigateUpFromSameTask
	// returns to the parent activity declared for this one.
	case android.R.id.home:

	    NavUtils.navigateUpFromSameTask(this);
	    result = true;
	    break;
	default:
	    result = super.onOptionsItemSelected(item);
	}

	return result;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Maps positions 0 to 3 to fragments; getItem, getCount and getPageTitle must agree on count
     * and order, or tabs and pages drift apart.
     */
    public class TargetsPagerAdapter extends FragmentPagerAdapter {

	public TargetsPagerAdapter(FragmentManager fm) {
	    super(fm);
	}

	@Override
	public Fragment getItem(int position) {
	    Fragment fragment = null;

	    // A position outside 0 to 3 matches no case and yields null.
	    switch (position) {
	    case 0:
		fragment = new GeoUserListFragment();
		break;
	    case 1:
		fragment = new IncidentListFragment();
		break;
	    case 2:
		fragment = new InterestListFragment();
		break;
	    case 3:
		fragment = new ManualTargetFragment();
		break;
	    }

	    return fragment;
	}

	@Override
	public int getCount() {
	    return 4;
	}

	@Override
	public CharSequence getPageTitle(int position) {
	    // Titles are upper-cased with the device's default locale, so casing follows local rules.
	    Locale l = Locale.getDefault();
	    String result = null;

	    switch (position) {
	    case 0:
		result = getString(R.string.title_blue_force).toUpperCase(l);
		break;
	    case 1:
		result = getString(R.string.title_incidents).toUpperCase(l);
		break;
	    case 2:
		result = getString(R.string.title_interests).toUpperCase(l);
		break;
	    case 3:
		result = getString(R.string.title_gps_location).toUpperCase(l);
		break;
	    }
	    return result;
	}
    }
}
