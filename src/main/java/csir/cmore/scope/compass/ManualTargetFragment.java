/*
 * Lets the user type a target latitude and longitude, prefilled from the host ListActivity's
 * position, and saves the entry as an Interest before returning it to the caller as a RadarPoint.
 * Text watchers keep the N/S and E/W labels in step with a minus sign in each field, and tapping a
 * label flips that sign, which fires the watcher again. On save the fields are parsed, earlier
 * rows under server id -1 are deleted, the new Interest is stored under that id, and a RadarPoint
 * built from it becomes the activity result before the activity finishes.
 */
package csir.cmore.scope.compass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.models.Interest;
import csir.cmore.lib.process.InterestProcessor;
import csir.cmore.scope.GeoUtils;
import csir.cmore.scope.RadarPoint;
import csir.cmore.scope.RadarPointData;
import csir.cmore.sync.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ManualTargetFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View root = inflater.inflate(R.layout.fragment_manaul_target,
		container, false);

	// The cast requires the fragment to be hosted by ListActivity, whose getters supply the
	// prefill, altitude and reference position for bearing and distance.
	final ListActivity activity = (ListActivity) getActivity();

	final EditText latitude = (EditText) root
		.findViewById(R.id.edit_latitude);
	final EditText longitude = (EditText) root
		.findViewById(R.id.edit_longitude);
	
	// Formats to five decimals in the default locale, which may use a comma separator; the save
	// handler turns commas back into dots before parsing.
	latitude.setText(String.format("%.5f", activity.getLat()));
	longitude.setText(String.format("%.5f", activity.getLong()));
	
	final TextView horizontalIndication = (TextView) root.findViewById(R.id.horizontal_indication);
	final TextView verticalIndication = (TextView) root.findViewById(R.id.vertical_indication);

	Button saveTarget = (Button) root.findViewById(R.id.set_target_button);

	latitude.addTextChangedListener(new TextWatcher() {
	    
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	    
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    
	    @Override
	    public void afterTextChanged(Editable s) {
		// Any minus sign in the text counts as southern, so "-25.74651" shows S and "25.74651"
		// shows N.
		if (s.toString().contains("-")) {
		    verticalIndication.setText("S");
		} else {
		    verticalIndication.setText("N");
		}
	    }
	});
	
	longitude.addTextChangedListener(new TextWatcher() {
	    
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	    
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    
	    @Override
	    public void afterTextChanged(Editable s) {
		if (s.toString().contains("-")) {
		    horizontalIndication.setText("W");
		} else {
		    horizontalIndication.setText("E");
		}
	    }
	});
	
	horizontalIndication.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
	        // With a minus present the first character is dropped, otherwise one is prepended:
	        // "28.2" becomes "-28.2" and back; setText fires the watcher, which updates this
	        // label.
	        String coord = longitude.getText().toString();
	        if (coord.contains("-")) {
	            longitude.setText(coord.substring(1));
	        } else {
	            longitude.setText("-" + coord);
	        }
	    }
	});
	
	verticalIndication.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
	        String coord = latitude.getText().toString();
	        if (coord.contains("-")) {
	            latitude.setText(coord.substring(1));
	        } else {
	            latitude.setText("-" + coord);
	        }
	    }
	});

	saveTarget.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		// Empty fields are caught before parsing so the user gets a prompt rather than a parse
		// failure.
		if (latitude.getText().toString().isEmpty()
			|| longitude.getText().toString().isEmpty()) {
		    Toast.makeText(getActivity(),
			    "Enter latitude and longitude", Toast.LENGTH_LONG)
			    .show();
		} else {

		    float lat;
		    float lng;
		    try {
			// Replacing commas lets locale-formatted text such as "25,74651" parse as 25.74651.
			lat = Float.parseFloat(latitude.getText().toString()
				.replace(",", "."));
			lng = Float.parseFloat(longitude.getText().toString()
				.replace(",", "."));
		    } catch (NumberFormatException e) {
			Toast.makeText(getActivity(),
				"Enter latitude and longitude", Toast.LENGTH_LONG)
				.show();
			// Unparsable text shows the same prompt and returns without saving or finishing.
			return;
		    }
		    double alt = activity.getAlt();

		    Interest interest = new Interest();
		    interest.setDescription("GPS: " + lat + ", " + lng);
		    // Altitude is truncated to a whole number, so 1423.8 is stored as 1423.
		    interest.setAltitude((int) alt);
		    interest.setLatitude(lat);
		    interest.setLongitude(lng);
		    // Server id -1 marks this locally entered target; the same value is cleared at the
		    // delete below before saving.
		    interest.setServerId((long)-1);
		    SimpleDateFormat f = new SimpleDateFormat(
			    "yyyy-MM-dd'T'HH:mm:ss");

		    // The timestamp has no zone and puts a T between date and time, which the list row
		    // adapter splits on to show the date.
		    interest.setTimestamp(f.format(new Date()));

		    InterestProcessor interestProcessor = new InterestProcessor(
			    getActivity());
		    try {
			// Deleting rows with server id -1 first keeps just the newest manual target under that
			// id instead of adding one per save.
			interestProcessor.deleteByServerId((long)-1);
			interestProcessor.saveEntity(interest,
				"synchronised");

			// Built after saveEntity so that interest.getId() is read after saving; bearing
			// and distance from the list's position, as the compass measures its points.
			RadarPoint target = new RadarPoint((long) interest
				.getId(), (long)-1, null, lat, lng,
				alt, interest.getDescription(),
				GeoUtils.bearing(activity.getLat(), activity.getLong(), lat, lng),
				Math.round(GeoUtils.distanceKm(activity.getLat(), activity.getLong(), lat, lng) * 1000),
				RadarPointData.Type.Interest);

			Intent intent = new Intent(getActivity(),
				CompassActivity.class);
			// The Intent only carries the result back to the caller through setResult; it does not
			// start CompassActivity.
			intent.putExtra("Target", target);

			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		    } catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			Toast.makeText(getActivity(), "Could not set target",
				Toast.LENGTH_LONG).show();
		    }
		}
	    }
	});

	return root;
    }
}
