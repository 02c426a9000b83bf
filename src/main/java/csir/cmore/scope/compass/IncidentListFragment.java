/*
 * Lists the radar points returned by the host ListActivity's getIncidents() and hands the tapped
 * one back as the picked target. A tap places the point under CompassFragment.KEY_TARGET in a
 * RESULT_OK intent and finishes the activity, so CompassFragment handles it as a PICK_TARGET
 * result.
 */
package csir.cmore.scope.compass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import csir.cmore.scope.RadarPoint;
import csir.cmore.sync.R;

public class IncidentListFragment extends ListFragment {
	private RadarPoint[] mRadarPoints;
	private RadarPointAdapter mRpAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_target, container, false);
	}
	@Override
	public void onResume(){
		super.onResume();
		getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		// The host must be ListActivity; the list is rebuilt from its array each time the fragment
		// resumes.
		ListActivity activity = (ListActivity)getActivity();
		
		mRadarPoints = activity.getIncidents();
		mRpAdapter = new RadarPointAdapter(activity,
		                            mRadarPoints);
		setListAdapter(mRpAdapter);
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row position indexes mRadarPoints, the array backing the adapter.
		RadarPoint target = mRadarPoints[position];
		
		Intent intent = new Intent(getActivity(), CompassActivity.class);
		intent.putExtra(CompassFragment.KEY_TARGET, target);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}
}
