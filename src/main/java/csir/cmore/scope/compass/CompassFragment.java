/*
 * Shows a compass screen with the current position, heading and the bearing and distance to one
 * selected target, and keeps that target stored locally and registered on a server. onResume
 * checks that GPS is on, then init binds the views in setMembers, starts the Compass and restores
 * the target from the last intent or from the "CscopePreferences" file. The target is then either
 * found among the compass's radar points or fetched in loadNewTarget. A target picked in
 * ListActivity returns through onActivityResult into setTarget, which updates the views and may
 * ask for acknowledgement. createTarget and patchTarget then post to the server on background
 * threads through postClientAction, and setTarget writes the four m-target fields back to
 * preferences on every call.
 */
package csir.cmore.scope.compass;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.GeoUser;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.network.GeoUserActions;
import csir.cmore.lib.network.IncidentActions;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.providers.GeoUserContract;
import csir.cmore.lib.support.NetworkSyncException;
import csir.cmore.scope.RadarPoint;
import csir.cmore.scope.RadarPointData;
import csir.cmore.scope.ar.ArActivity;
import csir.cmore.sync.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

public class CompassFragment extends Fragment {

    /**
     * Request code for the target list started from the cList menu item; onActivityResult matches
     * on it.
     */
    public static final int PICK_TARGET = 1;
    public static final String KEY_TARGET = "Target";
    /**
     * Preference keys; PREF_TARGET_ID and PREF_TARGET_TYPE are also used as account user-data keys
     * in postClientAction.
     */
    public static final String PREF_TARGET_ID = "targetId";
    public static final String PREF_TARGET_TYPE = "targetType";
    public static final String PREF_CLIENT_ACTION_ID = "clientActionId";
    public static final String PREF_COMPASS_ACK = "compassAck";
    public static final String PREFS_NAME = "CscopePreferences";
    /**
     * Handled in onActivityResult by repeating the GPS check; returning from the settings screen
     * also goes through onResume, which checks again.
     */
    public  static final int REQUEST_LOCATION = 2;
    /**
     * Stored in mTargetType and sent to the server; init pairs "Client" with GeoUser radar points
     * and "Message" with every other point type.
     */
    public static final String TARGET_TYPE_CLIENT = "Client";
    public static final String TARGET_TYPE_MESSAGE = "Message";
    private static final String TAG = "CompassActivity";
    
    /**
     * Its AUTHORITY names the sync that onPause switches off for the account.
     */
    private static final GeoUserContract GEO_USER_CONTRACT = new GeoUserContract();
    
    private TextView mAccuracy;
    private TextView mAltitude;
    private TextView mBearing, mBearingUnit;
    private TextView mDistance;
    private TextView mHeading;
    private TextView mLatitude;
    private TextView mLongitude;
    private TextView mTarget;

    /**
     * Created once in setMembers; start, init and setTarget all dereference it, so setMembers must
     * have run first.
     */
    private Compass mCompass = null;

    private RadarPoint mTargetPoint;
    /**
     * mTargetId of 0 means no target, and -1 marks a point that is never created or fetched on the
     * server. mClientActionId is the server's designation id, with 0 meaning none yet.
     */
    private Long mTargetId, mClientActionId; 
    private String mTargetType; 
    /**
     * mTargetAck false makes setTarget ask for confirmation; mSwitching makes startArView act only
     * once.
     */
    private Boolean mTargetAck, mSwitching = false;
    /**
     * Last known position, read back from the views in setMembers or set by the setters, and
     * handed to Compass when a fetched target is added.
     */
    private Double mLatValue, mLongValue;
    /**
     * Set in onCreateView; every findViewById in setMembers goes through it.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_compass, container, false);
        return rootView;
    }
    
    /**
     * Delegates to Compass, so it only works after setMembers has created mCompass.
     */
    public void start()
    {
    	mCompass.start();
    }
    
    /**
     * setMembers runs first so that the views and the compass exist before setTarget touches them.
     * A missing "targetId" extra gives 0, which clears the target locally without telling the
     * server. A non-zero id is kept in the field, so the next init uses it instead of the stored
     * one. mTargetAck is set to false so that an incoming target is confirmed by the user.
     */
    public void onNewIntent(Intent intent){

        setMembers();

        mTargetId = intent.getLongExtra("targetId", 0);

        mTargetType = intent.getStringExtra("targetType");
        mClientActionId = intent.getLongExtra("clientActionId", 0);
        Log.d(TAG, "New Intent. Target: "+mTargetId);
        mTargetAck = false;

        if(mTargetId == 0){
        	setTarget(null, false, false);
        }
    }

    /**
     * Rebinds every view on each call and seeds mLatValue and mLongValue from the shown
     * coordinates. Seeding is skipped while the text is empty or reads "Getting current". Commas
     * become dots because the setters format with the locale's separator, e.g. "-25,74612" parses
     * as -25.74612.
     */
    private void setMembers(){
        mLatitude = (TextView)rootView.findViewById(R.id.cLatitude);
        mLongitude = (TextView)rootView.findViewById(R.id.cLongitude);
        Log.d(TAG, "Current LatLong: "+mLatitude.getText().toString()+", "+mLongitude.getText().toString());
        if(!TextUtils.isEmpty(mLatitude.getText().toString()) && !mLatitude.getText().toString().equals("Getting current")){
            mLatValue = Double.parseDouble(mLatitude.getText().toString().replace(",", "."));
            mLongValue = Double.parseDouble(mLongitude.getText().toString().replace(",", "."));
        }
        mHeading = (TextView)rootView.findViewById(R.id.cHeading);
        mAltitude = (TextView)rootView.findViewById(R.id.cAltitude);
        
        mAccuracy = (TextView)rootView.findViewById(R.id.cAccuracy);
        
        mTarget = (TextView)rootView.findViewById(R.id.cTarget);
        mDistance = (TextView)rootView.findViewById(R.id.cDistance);
        mBearing = (TextView)rootView.findViewById(R.id.cBearing);
        mBearingUnit = (TextView)rootView.findViewById(R.id.cBearingUnit);
        if(mCompass == null){
        	mCompass = new Compass(this,
        							(ImageView)rootView.findViewById(R.id.compass_rose),
        							(ImageView)rootView.findViewById(R.id.compass_static));
        }             
    }

    /**
     * "Enable GPS" opens the system location settings, and "No Thanks" closes the whole activity.
     * Coming back from settings resumes the fragment, and onResume repeats the check.
     */
    private void showGPSPrompt(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("cScope needs to access your device's location");
        builder.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        });
        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getActivity().finish();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    @Override
    public void onResume(){
        super.onResume();
        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!enabled){
            // prompt user to enable GPS
            showGPSPrompt();
        }
        else{
            init();
        }
    }
    /**
     * The order matters: views and compass are set up first, then the target is restored, then it
     * is matched against the compass's points.
     */
    public void init(){
    	setMembers();
    	
    	// The unit label stays hidden while there is no bearing value to go with it.
    	if (mBearing.getText().toString().isEmpty()){
    	    mBearingUnit.setVisibility(View.INVISIBLE);
    	}
    	    mCompass.start();
    	    // Stored values are read only when no target id came from an intent; a stored target
    	    // with no saved acknowledgement counts as acknowledged.
    	    if(mTargetId == null || mTargetId == 0){
                SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
                mTargetId = settings.getLong(PREF_TARGET_ID, 0);
                mTargetType = settings.getString(PREF_TARGET_TYPE, null);
                mClientActionId = settings.getLong(PREF_CLIENT_ACTION_ID, 0);
                mTargetAck = settings.getBoolean(PREF_COMPASS_ACK, true);
            }
            // Both server id and type must match. For example, target 7 of type "Client" matches
            // only a GeoUser point with server id 7, never a message with id 7.
            if(mTargetId != null && mTargetId != 0) {
                RadarPoint target = null;
                List<RadarPoint> radarPoints = mCompass.getRadarPoints();

                for (RadarPoint rp : radarPoints) {
                    if (rp.getServerId() == mTargetId) {
                        if (mTargetType.equals(TARGET_TYPE_CLIENT) && rp.getType().equals(RadarPointData.Type.GeoUser) ||
                                mTargetType.equals(TARGET_TYPE_MESSAGE) && !rp.getType().equals(RadarPointData.Type.GeoUser)) {
                            target = rp;
                            break;
                        }
                    }
                }

                // A target not yet on the radar is fetched in the background; a found target is
                // set without creating a new server record.
                if (target == null) {
				   // Load the target and add it to the radar
                    loadNewTarget();
                } else {
                    setTarget(target, false);
                }
            }
    }
    
    @Override
    public void onPause(){
    	super.onPause();
        if(mCompass != null)
    	    mCompass.stop();
    	
    	AccountHelper ah = new AccountHelper(getActivity());
        if(ContentResolver.getSyncAutomatically(ah.getAccount(), GEO_USER_CONTRACT.AUTHORITY)){
			Log.d(TAG, "Disabling Cmore Client Sync");
        	ContentResolver.setSyncAutomatically(ah.getAccount(), GEO_USER_CONTRACT.AUTHORITY, false);
        }
    }

    /**
     * Enables the compass menu once the host activity exists.
     */
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.compass, menu);
    }

    /**
     * cList needs a non-zero latitude, treating 0 as "no fix yet". It passes the position,
     * altitude and current radar points to ListActivity. cRemove with no target closes the
     * activity; otherwise it clears the target and tells the server to stop.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result = true;
        switch (item.getItemId()){
            case R.id.cList:
                // Check if location is set
                if(mCompass.getLat()==0)
                    Toast.makeText(getActivity(),
                            "Cannot set a target if location is not set",
                            Toast.LENGTH_LONG).show();
                else
                {
                    Intent intent = new Intent(getActivity(), ListActivity.class);
                    intent.putExtra("Latitude", mCompass.getLat());
                    intent.putExtra("Longitude", mCompass.getLong());
                    // The unit is stripped from the altitude text, e.g. "-12m" gives -12.
                    intent.putExtra("altitude", !mAltitude.getText().toString().isEmpty() ? Double.parseDouble(mAltitude.getText().toString().replaceAll("[^0-9-]","")) : 0);
                    intent.putParcelableArrayListExtra("RadarPoints", mCompass.getRadarPoints());
                    startActivityForResult(intent, PICK_TARGET);
                }
                break;
            case R.id.cRemove:
            	if(mTargetId == null || mTargetId == 0){
            		getActivity().finish();
            		break;
            	}
                setTarget(null, false);
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Hands over to the AR view once; the AR view hands back by starting a new compass.
     */
    public void startArView(){
        // The flag is never cleared here, so repeated calls while finishing start ArActivity only
        // once.
        if(!mSwitching){
            mSwitching = true;
            startActivity(new Intent(getActivity(), ArActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PICK_TARGET){
            if(resultCode == Activity.RESULT_OK){
                mTargetPoint = data.getParcelableExtra(KEY_TARGET);
                mTargetAck = true;
                mTargetId = mTargetPoint.getServerId();
                mTargetType = TARGET_TYPE_MESSAGE;
                setTarget(mTargetPoint, mTargetPoint.getServerId()!=-1);
            }
        }
        else if(requestCode == REQUEST_LOCATION){
            // check for GPS
            LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(!enabled){
                // prompt user to enable GPS
                showGPSPrompt();
            }
            else {
                // Continue initialization
            	init();
            }

        }
    }

    /**
     * Clearing a target through this overload also notifies the server.
     */
    private void setTarget(RadarPoint target, Boolean createNew){
        setTarget(target, createNew, true);
    }
    /**
     * setTarget - set a target and manage server communication
     */
    private void setTarget(RadarPoint target, Boolean createNew, Boolean patchServer){
        // mTargetId is set to 0 before patchTarget so the request path ends in "/stop".
        // mClientActionId is reset only after patchTarget has copied it.
        if(target == null){
            //Target is being unset
            mTargetId = 0l;
            Log.d(TAG, "Target for Null target ID: " + mTargetId);

            if (patchServer){
                patchTarget();
            }

            //Reset the UI
            mBearingUnit.setVisibility(View.INVISIBLE);
            mTarget.setText("");
            mBearing.setText("");
            mDistance.setText("");
            mTargetType = "";
            mClientActionId = 0l;
            mTargetAck = false;
            mCompass.setTarget(null);
        }
        else{
            // Setting a new target
            mBearingUnit.setVisibility(View.VISIBLE);
            mTarget.setText(target.getDescription());
            mTargetId = target.getServerId();
            // GeoUser points become "Client" targets; every other point type becomes "Message".
            mTargetType = target.getType().equals(RadarPointData.Type.GeoUser)?TARGET_TYPE_CLIENT:TARGET_TYPE_MESSAGE;

            // Falls back to the stored designation id; any failure is only printed, leaving the
            // field as it was.
            if(mClientActionId == null || mClientActionId == 0){
                try {
                    mClientActionId = getActivity().getSharedPreferences(PREFS_NAME, 0).getLong(PREF_CLIENT_ACTION_ID, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mCompass.setTarget(target);

            // An unacknowledged target is still set and saved. Only "Ok" records the
            // acknowledgement, and it patches the server only for positive ids, using the existing
            // designation. "Cancel" leaves mTargetAck false.
            if(!mTargetAck) {
                // Alert the user to acknowledge the tracking request
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    
                alert.setTitle("Target Confirmation");
                alert.setMessage("Do you want to acknowledge the track target request?");
    
                // Add Ok Button
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mTargetAck = true;
                        SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(PREF_COMPASS_ACK, mTargetAck);
                        editor.commit();
    
                        // Register with server
                        Log.d(TAG, "Target ID: " + String.valueOf(mTargetId));
                        if (mTargetId > 0) {
                            patchTarget();
                        }
                    }
                });
    
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
    
                alert.show();
            }
            else{
                // An acknowledged new target gets a server designation; createTarget then patches
                // the server itself.
                if (createNew && mTargetId != -1){
                    createTarget();
                }

            }

        }
        // Saved on every call, for both setting and clearing, so init can restore the last state.
        // The dialog's "Ok" later overwrites the acknowledgement flag.
        SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PREF_TARGET_ID, mTargetId);
        editor.putString(PREF_TARGET_TYPE, mTargetType);
        editor.putLong(PREF_CLIENT_ACTION_ID, mClientActionId);
        editor.putBoolean(PREF_COMPASS_ACK, mTargetAck);
        editor.commit();
    }

    /**
     * Retrieve and add a radar point to the radar
     */
    private void loadNewTarget() {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                // Targets with id -1 are never fetched; the Activity is passed in as the task's
                // only argument.
                if (mTargetId != -1){
                    Activity activity = (Activity)objects[0];
                    RadarPoint target = null;

                    if(mTargetType.equals(TARGET_TYPE_CLIENT)){
                        GeoUserActions gActions = new GeoUserActions(activity);
                        GeoUser  client = gActions.getCmoreClient(mTargetId);
                        if(client != null){
                            // The fetched record is added to the compass relative to the last
                            // known position before it is set as the target.
                            target = mCompass.addClientPoint(client, mLatValue, mLongValue);
                        }
                    }
                    else{
                        IncidentActions iActions = new IncidentActions(activity);
                        Incident message = iActions.getMessage(mTargetId);
                        if (message != null){
                            target = mCompass.addMessagePoint(message, mLatValue, mLongValue);
                        }
                    }
                    final RadarPoint point = target;
                    // Add the target
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTarget(point, false);
                        }
                    });
                }
                return null;
            }
        }.execute(getActivity());
    }

    /**
     * patchTarget - update the server when a target is changed
     */
    private void patchTarget() {
        // Read now: clearing a target resets mClientActionId before the task runs.
        final Long clientActionId = mClientActionId;
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                Context context = (Context)objects[0];
                Long actionId = clientActionId;
                // A designation id of 0 or null falls back to the stored id; if that is also 0, no
                // request is sent.
                if(actionId == null || actionId == 0){
                    SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
                    actionId = settings.getLong(PREF_CLIENT_ACTION_ID, 0);
                }
                if (actionId != 0) {
                    try {
                        // For example, action 42 with target 7 posts an empty body to
                        // "/api/Client/Action/Designation(42)/start", and target 0 gives
                        // ".../stop". mTargetId is read when the task runs, not when it was
                        // queued.
                        String path = "/api/Client/Action/Designation("+String.valueOf(actionId)+")";
                        if (mTargetId != null && mTargetId != 0)
                            path += "/start";
                        else
                            path += "/stop";
                        postClientAction(path, "", mTargetId, mTargetType);
                        Log.d(TAG, "ClientAction acknowledged. Target: "+String.valueOf(mTargetId)+" TargetType: "+mTargetType+" ClientActionId: "+String.valueOf(actionId));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute(getActivity());
    }

    /**
     * createTarget - creates the target on the server
     */
    private void createTarget() {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                Context context = (Context)objects[0];
                NetworkUtilities nu = new NetworkUtilities(context);
                try {
                    JSONObject postData = new JSONObject();
                    // The body carries the client id plus the current target id and type.
                    postData.put("clientId", nu.getAccountHelper().getClientId()); 
                    postData.put("targetId", mTargetId); 
                    postData.put("targetType", mTargetType); 
                    String url  = "/api/Client/Action/Designation"; 
                    String result = postClientAction(url, postData.toString(), mTargetId, mTargetType);

                    // The response body is parsed as the new designation id, so a non-numeric
                    // reply lands in the catch block. The id is stored before patchTarget copies
                    // it and posts "/start".
                    mClientActionId = Long.parseLong(result);
                    SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong(PREF_CLIENT_ACTION_ID, mClientActionId);
                    editor.commit();
                    Log.v(TAG, "ClientAction trying to create. Target: "+String.valueOf(mTargetId)+" TargetType: "+mTargetType+" ClientActionId: "+String.valueOf(mClientActionId));

                    // Set the account data
                    patchTarget();

                    Log.d(TAG, "ClientAction created. Target: "+String.valueOf(mTargetId)+" TargetType: "+mTargetType+" ClientActionId: "+String.valueOf(mClientActionId));
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the designation is reset to 0 in both the field and
                    // preferences, and the user is told on the UI thread. The cast holds because
                    // createTarget passes the Activity.
                    mClientActionId = 0l;
                    context.getSharedPreferences(PREFS_NAME, 0).edit().putLong(PREF_CLIENT_ACTION_ID, 0).commit();
                    final Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Could not register the target with the server", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return null;
            }
        }.execute(getActivity());
    } 

    /**
     * Records the target id and type as user data on the account before the request. It then POSTs
     * data to the account's base URL plus relUrl and returns the response text, which createTarget
     * reads as an id.
     */
    public String postClientAction(String relUrl, String data, Long targetId, String targetType) throws 
                                                  IOException, 
                                                  AuthenticatorException, 
                                                  OperationCanceledException,
                                                  CloneNotSupportedException,
                                                  NetworkSyncException {
        NetworkUtilities nu  = new NetworkUtilities(getActivity());
        AccountHelper ah = nu.getAccountHelper();

        ah.getAccountManager().setUserData(ah.getAccount(), PREF_TARGET_ID, targetId.toString());
        ah.getAccountManager().setUserData(ah.getAccount(), PREF_TARGET_TYPE, targetType);
        Log.v(TAG, "Request data: "+data);
        return nu.httpPost(ah.getBaseUrl()+relUrl, data);
    }

    public void setHeading(double heading){
        // Rounds to whole degrees, e.g. 123.6 shows "124".
        mHeading.setText(Long.toString(Math.round(heading)));
    }

    public void setLatitude(double lat){
        // Five decimal places with the locale's separator, e.g. -25.746123 shows "-25.74612"; the
        // raw value is kept for loadNewTarget.
        DecimalFormat df = new DecimalFormat("#0.00000");
        mLatitude.setText(df.format(lat));
        mLatValue = lat;
    }
    public void setLongitude(double lng){
        DecimalFormat df = new DecimalFormat("#0.00000");
        mLongitude.setText(df.format(lng));
        mLongValue = lng;
    }
    
    public void setAltitude(long alt){
        // Metres with an "m" suffix; onOptionsItemSelected strips the suffix again when passing
        // altitude on.
        String text = Long.toString(alt) + "m";
    	mAltitude.setText(text);
    }

    public void setAccuracy(int acc){
        String text = Integer.toString(acc) + "m";
    	mAccuracy.setText(text);
    }

    public void setDistance(long meters){
        String text = Long.toString(meters) + "m";
    	mDistance.setText(text );
    }
    public void setBearing(double bearing){
    	// Rounded to whole degrees like the heading.
    	mBearing.setText(Long.toString(Math.round(bearing)));
    }
}
