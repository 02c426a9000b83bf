/*
 * Collects a heard-gunshot report through the fragment and stores it as an incident, using the
 * C-more account and provider helpers. onCreate asks for location and audio permissions on Android
 * M and later, checks that C-more is installed and that an account exists, and may switch on
 * automatic incident sync before it attaches or recovers the fragment. The save menu action reads
 * the fragment's values and makes sure the "Shot" tag has its four fields. It then inserts the
 * incident, links the tag values or folds them into the description, adds location and owner
 * group, and requests a sync. mFragment is shared by the permission callback, the save action and
 * onSpeak.
 */
package csir.cmore.shot;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.saw.IncidentData;
import csir.cmore.sync.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CShotMainActivity extends Activity {
	private static final String TAG = "CShotMainActivity";
	/**
	 * Request code matched in onRequestPermissionsResult; results carrying any other code are
	 * ignored.
	 */
	private static final int PERMISSIONS_REQUEST = 1338;
	private CShotMainFragment mFragment;
	private AccountHelper mAccountHelper;

	/**
	 * Both entries must be granted, because hasAllPermissions fails on the first one that is
	 * missing.
	 */
	final String[] INITIAL_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.RECORD_AUDIO,
	};

	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasPermission(String perm) {
		return (PackageManager.PERMISSION_GRANTED == checkSelfPermission(perm));
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasAllPermissions() {
		for (final String perm : INITIAL_PERMISSIONS) {
			if (!hasPermission(perm))
				return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults) {

		// The result arrays are not read; permission state is checked again instead, so a partial
		// grant still closes the activity.
		switch (requestCode) {
			case PERMISSIONS_REQUEST: {
				boolean hasPermission = hasAllPermissions();
				if (!hasPermission) {
					//Can't access app
					finish();
				} else {
					// Restart the fragment now that all permissions are granted
					mFragment.onPause();
					// Pausing then resuming stops and restarts the compass so it runs with the
					// newly granted access.
					mFragment.onResume();
				}
				return;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Before Android M, permissions are granted at install time, so no runtime check is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Check android version
			Log.d(TAG, "Checking permissions...");
			if (!hasAllPermissions()) { //No permissions
				//So request permissions
				requestPermissions(INITIAL_PERMISSIONS, PERMISSIONS_REQUEST);
			}
		}

		// Only its AUTHORITY is read below.
		IncidentContract mIncidentContract = new IncidentContract();
		//If C-more is installed, check if user is logged in, create an account if not, and turn on Incident sync if no previous server ID exists.
		mAccountHelper = new AccountHelper(this);
		try {
			// finish() only schedules closing; the rest of onCreate still runs, so the layout and
			// fragment are still set up.
			if(!mAccountHelper.isCmoreInstalled()){
				finish();
			}else if (mAccountHelper.getAccount() == null) {
				// After the account is created the activity closes, so a save is only possible on
				// a later launch that finds the account.
				mAccountHelper.createAccount();
				finish();
			} else {
				UserProcessor mUserProcessor = new UserProcessor(this);
				// Sync is only turned on for a user with no recorded server id (0L) whose
				// auto-sync is still off, so an already enabled setting is never touched.
				if (mUserProcessor.getLatestServerId() == 0L && !ContentResolver.getSyncAutomatically(mAccountHelper.getAccount(), mIncidentContract.AUTHORITY)) {
					Log.d(TAG, "Enabling Incident Sync");
					ContentResolver.setSyncAutomatically(mAccountHelper.getAccount(), mIncidentContract.AUTHORITY, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Error reading local Cmore Account", Toast.LENGTH_LONG).show();
			finish();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cshot_main);
		// On recreation the framework restores the fragment itself, so it is looked up in the
		// container rather than added a second time.
		if (savedInstanceState == null) {
			mFragment = new CShotMainFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.container, mFragment)
					.commit();
		} else {
			mFragment = (CShotMainFragment) getFragmentManager().findFragmentById(R.id.container);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_shot_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean ret = false;
		final int id = item.getItemId();

		if (id == R.id.action_main_save) {
			// Saving is refused until the initial sync status is exactly "Synced", because the tag
			// data below comes from synced C-more content.
			if (!mAccountHelper.initSyncStatusEquals("Synced")) {
				Toast.makeText(this, "Finish syncing Cmore before creating cShot events", Toast.LENGTH_SHORT).show();
				ret = true;
			} else {
				DataHelper dataHelper = new DataHelper(this);
				TagDomain tagDomain = TagDomain.findByName(this, "Environmental Protection");
				Tag tag = Tag.findTagByName(this, "Shot", tagDomain.getId());

				// A null or -1 id means the "Shot" tag lookup found nothing, and nothing has been
				// inserted yet.
				if (tag.getId() == null || tag.getId() == -1l) {
					Toast.makeText(this, "Shot Tag not found. Finish syncing Cmore before creating cShot events", Toast.LENGTH_SHORT).show();
					return true;
				}
				
				// A null bearing stops the save before anything is inserted, and the activity stays
				// open for input.
				Integer bearing = mFragment.getBearing();
				if (bearing == null) {
					Toast.makeText(this, "Couldn't Save Without bearing input", Toast.LENGTH_SHORT).show();
					return true;
				}

				//Ensure fields exist and insert if necessary
				if(!isFieldInTag(tag, "Bearing (degrees)"))
					dataHelper.insertTagField(tag.getId(), "Bearing (degrees)", CmoreConstants.TagFieldDataType.Number);
				if(!isFieldInTag(tag, "How many shots"))
					dataHelper.insertTagField(tag.getId(), "How many shots", CmoreConstants.TagFieldDataType.Number);
				if(!isFieldInTag(tag, "Distance (km)"))
					dataHelper.insertTagField(tag.getId(), "Distance (km)", CmoreConstants.TagFieldDataType.Number);
				if(!isFieldInTag(tag, "Reported By"))
					dataHelper.insertTagField(tag.getId(), "Reported By", CmoreConstants.TagFieldDataType.String);
				
				//Insert incident
				Long incidentId = dataHelper.insertIncident(mFragment.getDescription());
				//Look up the tag again to link the incident to it
				ContentValues incValues = new ContentValues();
				tag = Tag.findTagByName(this, "Shot", tagDomain.getId());
				// Fallback when the tag cannot be found: with 3 shots, distance 1.5 and bearing 90
				// the description becomes "Heard a shot, Number of shots heard: 3, Approximate
				// distance: 1.5km, Bearing: 90 degrees".
				if (tag == null || tag.getId() == -1l) {
					String description = mFragment.getDescription();
					description += ", " + "Number of shots heard: " + mFragment.getNumberOfShots().toString();
					description += ", " + "Approximate distance: " + mFragment.getDistance().toString() + "km";
					description += ", " + "Bearing: " + mFragment.getBearing().toString() + " degrees";
					incValues.put("description", description);
				} else {
					// The message tag joins the incident to the tag, and each tag value row points
					// at it through messageTagId.
					Long messageTagId = dataHelper.insertMessageTag(tag.getId(), incidentId);
					List<TagField> tagFields = tag.getTagFields(this);
					for (TagField tagField : tagFields) {
						ContentValues values = new ContentValues();
						values.put("tagFieldId", tagField.getId());
						values.put("messageTagId", messageTagId);
						// Fields with any other name get no value row.
						switch (tagField.getName()) {
							case "Reported By":
								values.put("value", dataHelper.getUsername());
								dataHelper.insertTagValue(values);
								break;
							case "Bearing (degrees)":
								// For non-negative input this keeps the bearing in 0–359, e.g. 370
								// is stored as 10.
								values.put("value", bearing % 360);
								dataHelper.insertTagValue(values);
								break;
							case "Distance (km)":
								values.put("value", mFragment.getDistance());
								dataHelper.insertTagValue(values);
								break;
							case "How many shots":
								values.put("value", mFragment.getNumberOfShots());
								dataHelper.insertTagValue(values);
						}
					}
				}

				// Local device time with no zone suffix.
				String createDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());

				incValues.put("timestamp", createDate);
				// Each location getter returns null when its on-screen text is not numeric.
				incValues.put("latitude", mFragment.getLatitude());
				incValues.put("longitude", mFragment.getLongitude());
				incValues.put("altitude", mFragment.getAltitude());
				incValues.put("accuracy", mFragment.getAccuracy());
				incValues.put("ownerGroupId", mAccountHelper.getActiveShareGroupId());
				dataHelper.updateIncident(incidentId, incValues);

				// Upload is requested at once, then the activity closes.
				IncidentData.syncNow(this);
				Toast.makeText(this, "Incident will be uploaded to Cmore", Toast.LENGTH_LONG).show();
				this.finish();
				ret = true;
			}
		} else {
			// Other menu items go to the default handler.
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Forwards the click to the fragment, which owns the speech recognizer.
	 */
	public void onSpeak(View v) {
		mFragment.onSpeak(v);
	}
	
	/**
	 * Exact, case-sensitive name match; the tag's fields are fetched again on every call.
	 */
	private boolean isFieldInTag(Tag tag, String name) {
		List<TagField> tagFields = tag.getTagFields(this);
		for (TagField tagField : tagFields) {
			if (tagField.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

}
