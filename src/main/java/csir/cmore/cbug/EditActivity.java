/*
 * Lets the user edit an existing issue. onCreate reads the description, the local and server ids
 * and a bundle of original tag values from the launching intent. It loads the Issue tag of the
 * System domain and fills three spinners with the lookup values of that tag's first three fields,
 * preselecting the original values. Spinner choices collect in tagValues, keyed by tag field id.
 * Saving runs saveOnly to rewrite the incident and issue message rows, then onUpload to rewrite
 * the tag value rows, then requests a sync and opens DetailsActivity. A SpeechRecognizer with a
 * VoiceListener can dictate into the description.
 */
package csir.cmore.cbug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.IssueMessage;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.VoiceListener;
import csir.cmore.sync.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditActivity extends AppCompatActivity {

    private static final String TAG = "EditActivity";

    private  Context mContext;
    private ContentResolver mResolver;

    private SpeechRecognizer mRecognizer;
    private VoiceListener mVoiceListener;


    private TextView mStatusView;

    private EditText incidentDescription = null;

    private Spinner typeSpinner;
    private Spinner categorySpinner;
    private Spinner prioritySpinner;

    private Tag mIssueTag;
    private TagField tagFieldType, tagFieldCategory, tagFieldPriority;
    /**
     * Holds one list of lookup strings per field of the Issue tag, in getTagFields order, so index
     * 0 is type, 1 is category and 2 is priority.
     */
    private List<List<String>> issueLookups;

    /**
     * Maps tag field id to the lookup value currently chosen for it. Only spinnerItem_onClick
     * fills it, so a field with no recorded choice reads as null when saving.
     */
    private Map<Long, String> tagValues = new HashMap<Long, String>();

    private String mDescription;

    // LOCAL ID FROM DATABASE OF LOCAL INCIDENT
    private Long mLocalId;
    // SERVER ID DIFFERENT FROM mLocalId
    private Long mServerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbug_activity_edit);

        mContext = this;
        mResolver = getContentResolver();

        Bundle bundle  = getIntent().getExtras();
        // This bundle must hold the issueType, issueCategory, issuePriority and issueStatus
        // strings, which seed the spinners and the status label below.
        Bundle originalValues = bundle.getBundle("tagValues");

        mDescription = bundle.getString("description");
        // getLong yields 0 when the extra is absent, and the result is boxed into the Long field.
        mLocalId = bundle.getLong("_id");
        mServerId = bundle.getLong("serverId");

        mIssueTag = Tag.findTagByName(mContext, "Issue", TagDomain.findByName(mContext, "System").getId());

        // Fields are taken by position, so getTagFields must return at least three fields in type,
        // category, priority order. issueLookups and onUpload use the same order.
        tagFieldType = mIssueTag.getTagFields(mContext).get(0);
        tagFieldCategory = mIssueTag.getTagFields(mContext).get(1);
        tagFieldPriority = mIssueTag.getTagFields(mContext).get(2);

        // For each tag field, collects the string values of its lookups in field order. For
        // example, a field with lookups Low and High becomes the list [Low, High].
        issueLookups = map(mIssueTag.getTagFields(mContext), new Func<TagField, List<String>>() {
            @Override
            public List<String> apply(TagField in) {
                List<String> lookupValues = new ArrayList<String>();
                lookupValues.addAll(map(in.getLookups(mContext), new Func<TagFieldLookup, String>() {
                    @Override
                    public String apply(TagFieldLookup tagFieldLookup) {
                        return tagFieldLookup.getValue();
                    }
                }));
                return lookupValues;
            }
        });

        typeSpinner = (Spinner) findViewById(R.id.spinner_type);
        categorySpinner = (Spinner) findViewById(R.id.spinner_category);
        prioritySpinner = (Spinner) findViewById(R.id.spinner_priority);

        // All three spinners share one listener, which finds the owning field by the selected
        // value rather than by which spinner fired.
        typeSpinner.setOnItemSelectedListener(spinnerItem_onClick);
        categorySpinner.setOnItemSelectedListener(spinnerItem_onClick);
        prioritySpinner.setOnItemSelectedListener(spinnerItem_onClick);

        // Create an adapter over the lookup values of each tag field

        TagFieldLookupAdapter typeAdapter = new TagFieldLookupAdapter(
                mContext, R.layout.cbug_list_item_lookup, issueLookups.get(0), tagFieldType.getId());

        TagFieldLookupAdapter categoryAdapter = new TagFieldLookupAdapter(
                mContext, R.layout.cbug_list_item_lookup, issueLookups.get(1), tagFieldCategory.getId());

        TagFieldLookupAdapter priorityAdapter = new TagFieldLookupAdapter(
                mContext, R.layout.cbug_list_item_lookup, issueLookups.get(2), tagFieldPriority.getId());



        // Specify the layout to use when the list of choices appears
        typeAdapter.setDropDownViewResource(R.layout.cbug_list_item_lookup);
        categoryAdapter.setDropDownViewResource(R.layout.cbug_list_item_lookup);
        priorityAdapter.setDropDownViewResource(R.layout.cbug_list_item_lookup);

        // Apply the adapter to the spinner
        typeSpinner.setAdapter(typeAdapter);
        categorySpinner.setAdapter(categoryAdapter);
        prioritySpinner.setAdapter(priorityAdapter);

        // Only the type and category spinners hide the soft keyboard when touched; the priority
        // spinner gets no touch listener.
        categorySpinner.setOnTouchListener(spinner_OnTouch);
        typeSpinner.setOnTouchListener(spinner_OnTouch);


        // Each spinner starts at the position of the original value within its own lookup list.
        typeSpinner.setSelection(issueLookups.get(0).indexOf(originalValues.getString("issueType")));
        categorySpinner.setSelection(issueLookups.get(1).indexOf(originalValues.getString("issueCategory")));
        prioritySpinner.setSelection(issueLookups.get(2).indexOf(originalValues.getString("issuePriority")));

        incidentDescription = (EditText) findViewById(R.id.editText_description);
        incidentDescription.setText(mDescription);
        mStatusView = (TextView) findViewById(R.id.issue_status_value);
        // The status is for display only: it is formatted into the step string resource and never
        // written back.
        mStatusView.setText(String.format(getResources().getString(R.string.step),
                originalValues.getString("issueStatus")));

        addDescriptionListener();
        ImageButton iButton = (ImageButton) findViewById(R.id.incidentSpeak);
        // The recognizer is bound to this activity, and the listener gets the description field
        // and the speak button to update.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mVoiceListener = new VoiceListener(incidentDescription, iButton);
        mRecognizer.setRecognitionListener(mVoiceListener);

    }


    /**
     * Single-method function type that map uses to transform each list element.
     */
    public interface Func<In, Out> {
        Out apply(In in);
    }

    /**
     * Applies f to each element in order and returns a new list of the same size; an empty input
     * gives an empty list.
     */
    public static <In, Out> List<Out> map(List<In> in, Func<In, Out> f) {
        List<Out> out = new ArrayList<Out>(in.size());
        for (In inObj : in) {
            out.add(f.apply(inObj));
        }
        return out;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cbug_create, menu);
        // The create menu is reused on this screen with its discard item hidden.
        menu.findItem(R.id.action_discard).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Save runs the whole save, upload and sync path; every other item, such as home, goes
            // to the superclass.
            case R.id.action_save:
                onSaveButton();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }



    /**
     * Array adapter over lookup strings that draws each row with the lookup's text and icon. It
     * re-reads the TagFieldLookup for a row from tag field mTagFieldId by position, so the string
     * list must follow the same lookup order.
     */
    public class TagFieldLookupAdapter extends ArrayAdapter<String> {

        long mTagFieldId;

        public TagFieldLookupAdapter(Context context, int textViewResourceId, List<String> objects, long tagFieldId) {
            super(context, textViewResourceId, objects);
            mTagFieldId = tagFieldId;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and convertView is not reused.
            View lookupRow = getLayoutInflater().inflate(R.layout.cbug_list_item_lookup, parent, false);

            //get the lookup, icon and position
            TagFieldLookup tagFieldLookup = new TagFieldProcessor(mContext).findById(mTagFieldId)
                    .getLookups(mContext).get(position);

            //set the lookup view
            TextView label = (TextView) lookupRow.findViewById(R.id.tag_field_lookup_title);
            label.setText(tagFieldLookup.getValue());

            //set the lookup icon
            ImageView icon = (ImageView) lookupRow.findViewById(R.id.tag_field_lookup_icon);

            String iconURL = tagFieldLookup.getPicUrl();

            // Without a stored icon URL, a download is started and the icon is left unset for this
            // draw. Otherwise the image at the URL is read through BitmapHelper with the argument
            // 48.
            if (TextUtils.isEmpty(iconURL)) {

                TagHelper.downloadIconAsync(tagFieldLookup, getContext());

            } else {

                icon.setImageBitmap(BitmapHelper.readBitmap(
                        Uri.parse(iconURL), 48));
            }

            return lookupRow;
        }
    }


    private AdapterView.OnItemSelectedListener spinnerItem_onClick = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {

            // The selected value is matched against every field's lookup list, and each field
            // whose list contains it gets the value stored under its id. If type and priority both
            // had a lookup named High, choosing High in either spinner would write both fields.
            String selectedValue = parent.getItemAtPosition(pos).toString();
            List<TagField> tagFields = mIssueTag.getTagFields(mContext);

            for(TagField tf : tagFields){
                if(issueLookups.get(tagFields.indexOf(tf)).contains(selectedValue)){
                    tagValues.put(tf.getId(), selectedValue);
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

    /**
     * When the user presses Done on the description field, this hides the soft keyboard and
     * consumes the action; other editor actions are not handled here.
     */
    public void addDescriptionListener() {
        final EditText editText = (EditText) findViewById(R.id.editText_description);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    private View.OnTouchListener spinner_OnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideSoftKeyboard();
            // Returning false lets the spinner still handle the touch and open its dropdown.
            return false;
        }
    };



    @Override
    public void onBackPressed() {
        // Back is routed through the discard confirmation instead of closing at once.
        onCancelButton(null);
    }

    /**
     * Asks whether to discard edits. setCancelable(false) means only Yes or No closes the dialog.
     * Yes navigates up to the parent activity without saving anything, and No just dismisses.
     */
    public void onCancelButton(View view) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Discard Changes");
        alertDialogBuilder
                .setMessage("Do you want to discard the changes?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast toast = Toast.makeText(mContext, "Changes discarded", Toast.LENGTH_SHORT);
                        toast.show();
                        NavUtils.navigateUpFromSameTask(EditActivity.this);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    public void onSaveButton() {
        saveAndSend();
    }

    /**
     * Writes the chosen spinner values into the existing tag value rows. For each field of the
     * Issue tag, it locates the newest row for that field and this incident's message tag and
     * updates its value. It then shows a toast and finishes the activity.
     */
    public void onUpload()
    {
        // The message tag links the Issue tag to this incident's local id, and the tag value rows
        // hang off it.
        Long messageTagId = (new MessageTagProcessor(mContext)).getLocalId(mIssueTag.getId(), mLocalId);

        List<TagValue> retrievedValues = new ArrayList<>();

        for(TagField tagField :  mIssueTag.getTagFields(mContext)){
            TagValue tv = new TagValue();

            // The value is null when no choice was recorded for this field.
            tv.setValue(tagValues.get(tagField.getId()));

            // The id is 0 when no tag value row matched.
            tv.setId(getTagValueId(mContext, tagField.getId(), messageTagId));

            retrievedValues.add(tv);
        }

        insertTagValues(retrievedValues);

        Toast toast = Toast.makeText(EditActivity.this, "Updated tag values", Toast.LENGTH_SHORT);
        toast.show();
        finish();
    }

    /**
     * Queries tag value ids for the field and message tag, sorted by _id descending, and returns
     * the first one (the highest id), or 0 when none match. The cursor is closed in the finally
     * block.
     */
    public Long getTagValueId(Context context, Long tagFieldId, Long messageTagId) {
        long id = 0;

        String[] projection = {
                "_id",
        };

        String selection = "tagFieldId = ?" +
                " AND " +
                "messageTagId = ?";

        String[] selectionArgs = new String[]{tagFieldId.toString(), messageTagId.toString()};

        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(
                TagValueContract.TAG_VALUE_CONTRACT.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                "_id DESC"
        );

        try {
            if (c.moveToNext()) {
                id = c.getLong(0);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return id;
    }

    /**
     * Updates each tag value in list order and returns their ids in that order; no rows are
     * inserted.
     */
    private List<Long> insertTagValues(List<TagValue> tagValues) {
        List<Long> id = new ArrayList<>();
        for (TagValue tagValue : tagValues) {
            id.add(insertTagValue(tagValue));
        }
        return id;
    }

    private Long insertTagValue(TagValue tagValue){
        ContentValues values = new ContentValues();
        values.put("value", tagValue.getValue());
        // Marks the row as changed so the sync picks up the new value.
        values.put("syncStatus", "change");

        // A single row is addressed by appending its id to the tag value content URI.
        Uri uri = Uri.parse(TagValueContract.TAG_VALUE_CONTRACT.CONTENT_URI + "/" + tagValue.getId());

        mResolver.update(uri, values, null, null);

        return tagValue.getId();
    }

    /**
     * Writes the description, active share group, current timestamp and change status to the
     * incident row, and the three chosen values to its issue message row. Returns the number of
     * incident rows updated.
     */
    public int saveOnly() {
        AccountHelper ah = new AccountHelper(mContext);
        ContentValues values = new ContentValues();
        EditText editText = (EditText) findViewById(R.id.editText_description);
        // An empty description is replaced by Issue in the field itself, so saveAndSend later
        // reads the same text from the field.
        if(editText.getText().toString().isEmpty())
            editText.setText("Issue");
        values.put("description",  editText.getText().toString());
        values.put("ownerGroupId", ah.getActiveShareGroupId());
        // The timestamp uses the device's default time zone with no offset, for example
        // 2024-03-05T14:07:09.
        values.put("timestamp", (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")).format(new Date()));

        values.put("syncStatus","change");

        ContentValues contentValues = new ContentValues();
        contentValues.put("issueType", tagValues.get(tagFieldType.getId()));
        contentValues.put("issueCategory", tagValues.get(tagFieldCategory.getId()));
        contentValues.put("issuePriority", tagValues.get(tagFieldPriority.getId()));
        // The issue message row is found through the incident's local id.
        IssueMessage issueMessage = IssueMessage.findByMessageId(mContext, mLocalId);

        IncidentData.updateIssueMessage(mResolver, issueMessage.getId(), contentValues);


        return IncidentData.update(mResolver, mLocalId, values);

    }

    /**
     * saveOnly runs before onUpload. onUpload calls finish, but finish only schedules the close,
     * so the rest of this method still runs.
     */
    public void saveAndSend() {
        int count = saveOnly();

        onUpload();

        // The success toast appears only when exactly one incident row was updated.
        if (count == 1) {
            Toast.makeText(mContext, "Issue updated", Toast.LENGTH_LONG)
                    .show();
        }
        IncidentData.syncNow(mContext, mResolver);

        // The same intent is set as the result and also used to start DetailsActivity directly
        // with the refreshed description, ids, display name and timestamp.
        Intent result = new Intent(mContext, DetailsActivity.class);
        result.putExtra("description", incidentDescription.getText().toString());
        result.putExtra("_id", mLocalId);
        result.putExtra("serverId", mServerId);
        Incident incident = new IncidentProcessor(mContext).findById(mLocalId);
        result.putExtra("displayName", incident.getDisplayname());
        result.putExtra("timestamp", incident.getTimestamp());

        setResult(Activity.RESULT_OK, result);
        startActivity(result);
        finish();
    }

    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Any exception from releasing the recognizer is printed and swallowed, so super.onDestroy
        // still runs.
        if (mRecognizer != null) {
            try {
                mRecognizer.destroy();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Toggles dictation. If the listener is active, recognition is stopped. Otherwise it starts
     * free-form British English recognition with partial results and at most 2 results. A failure
     * to start shows a toast instead of crashing.
     */
    public void onSpeak(View view) {
        if(mVoiceListener.isIsListening()){
            mRecognizer.stopListening();
        } else{
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra("android.speech.extra.LANGUAGE", "en-GB");
            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
            intent.putExtra("android.speech.extra.MAX_RESULTS", 2);
            intent.putExtra("calling_package", getClass().getPackage().getName());
            try {
                mRecognizer.startListening(intent);
            } catch(Exception e) {
                Toast.makeText(this, "Error initializing speech to text engine.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
