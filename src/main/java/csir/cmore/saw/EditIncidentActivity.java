/*
 * Edits one incident's description and coordinates, with tag handling delegated to the
 * TagListFragment with id tag_fragment. Launch extras give the local incident id and the starting
 * field values. Watchers keep the N/S and E/W labels in step with a minus sign in each coordinate,
 * and tapping a label flips that sign. Saving first lets the fragment save its values, then
 * updates the incident row through the content provider and returns the new values as an OK
 * result. Adding a tag stores the fragment's values, then opens WizardActivity; a successful
 * return makes the fragment refresh, and any other result is forwarded to the fragment.
 */
package csir.cmore.saw;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import csir.cmore.lib.models.Incident;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.saw.wizard.WizardActivity;
import csir.cmore.sync.R;

/**
 * This activity allows the user to edit an incident.
 */
public class EditIncidentActivity extends FragmentActivity {

    /**
     * Content provider extras
     */
    private static final String TAG = "EditIncidentActivity";
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();

    /**
     * Layout fields
     */
    private EditText description;
    private EditText latitude;
    private EditText longitude;
    private TextView horizontalIndication;
    private TextView verticalIndication;

    /**
     * Incident information
     */
    private Long mLocalId;
    /**
     * Request code that lets onActivityResult recognise the return from WizardActivity started by
     * onAddTagButton.
     */
    private static final int REQUEST_ADD_TAG = 121;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_incident);
        Bundle extras = getIntent().getExtras();
        description = (EditText) findViewById(R.id.edit_description);
        latitude    = (EditText) findViewById(R.id.edit_latitude);
        longitude   = (EditText) findViewById(R.id.edit_longitude);
        horizontalIndication = (TextView) findViewById(R.id.horizontal_indication);
        verticalIndication = (TextView) findViewById(R.id.vertical_indication);
        latitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any minus sign anywhere in the text shows "S", otherwise "N". For example,
                // "-25.7" shows S, while "25.7" or an empty field shows N.
                if (s.toString().contains("-")) {
                    verticalIndication.setText("S");
                } else {
                    verticalIndication.setText("N");
                }
            }
        });

        longitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same sign rule for longitude: a minus sign shows "W", otherwise "E".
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
                String coord = longitude.getText().toString();
                // Toggles the sign: "-28.2" becomes "28.2" by dropping the first character, and
                // "28.2" becomes "-28.2". setText fires the longitude watcher, which then updates
                // the label.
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
                // Same toggle for latitude; the latitude watcher then flips the N/S label.
                if (coord.contains("-")) {
                    latitude.setText(coord.substring(1));
                } else {
                   latitude.setText("-" + coord);
                }
            }
        });

        if (extras != null) {
            // getLong returns 0 if the extras lack "incidentId"; the coordinates arrive as strings
            // and go straight into the text fields.
            mLocalId = extras.getLong("incidentId");
            description.setText(extras.getString("description"));
            latitude.setText(extras.getString("latitude"));
            longitude.setText(extras.getString("longitude"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tag_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //All MenuItem actions
        TagListFragment tlFragment = (TagListFragment)getFragmentManager().findFragmentById(R.id.tag_fragment);
        switch (id) {
            case android.R.id.home: //Back
            case R.id.action_tag_cancel:
                finish();
                return true;
            case R.id.action_tag_save:
                // The fragment saves its values before the incident row itself is written.
                tlFragment.saveValues();
                IncidentProcessor incidentProcessor = new IncidentProcessor(this);
                Incident incident = incidentProcessor.findById(mLocalId);
                ContentValues values = new ContentValues();
                // Only records already "synchronised" or "uploaded" switch to "change"; any other
                // sync status is left as it is.
                if (incident.getSyncStatus().equals("synchronised") || incident.getSyncStatus().equals("uploaded")) {
                    values.put("syncStatus", "change");
                }
                values.put("description", description.getText().toString());
                // An empty coordinate field is stored as null rather than as an empty string.
                values.put("latitude", (latitude.getText().toString().isEmpty()) ? null : latitude.getText().toString());
                values.put("longitude", (longitude.getText().toString().isEmpty()) ? null : longitude.getText().toString());
                // The row URI is the incident content URI with the local id appended, e.g. id 7
                // gives CONTENT_URI + "/7"; the update count is only logged.
                Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI + "/" + mLocalId);
                int result = getContentResolver().update(uri, values, null, null);
                Log.d(TAG, "Updated Incident (" + mLocalId + ": " + description.getText() + "): " + result + " records updated.");
                Intent intent = new Intent();
                intent.putExtra("description", description.getText().toString());
                // The result carries the same values that were written, including null for empty
                // coordinates, so the caller can show them without re-reading the row.
                intent.putExtra("latitude",  (latitude.getText().toString().isEmpty()) ? null : latitude.getText().toString());
                intent.putExtra("longitude", (longitude.getText().toString().isEmpty()) ? null : longitude.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
                return true;
            case R.id.action_tag_add:
                // The fragment stores its values before the wizard screen takes over.
                tlFragment.storeValues();
                onAddTagButton();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onAddTagButton() {
        Intent ti = new Intent(this, WizardActivity.class);
        ti.putExtra("incidentId", mLocalId);
        startActivityForResult(ti,REQUEST_ADD_TAG);
    }

    //When the WizardActivity returns
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for REQUEST_ADD_TAG is handled here, by refreshing the tag list and
        // returning. Every other result falls through and is passed to the tag fragment.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ADD_TAG:
                    TagListFragment tlFragment = (TagListFragment) getFragmentManager().findFragmentById(R.id.tag_fragment);
                    tlFragment.delayedUpdate(); //Update the ui
                    return;
            }
        }
        Fragment f = getFragmentManager().findFragmentById(R.id.tag_fragment);
        f.onActivityResult(requestCode, resultCode, data);
    }

    public Long getMessageId() {
        return mLocalId;
    }
}
