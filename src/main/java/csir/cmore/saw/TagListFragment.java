/*
 * Shows the tags attached to one message as a list in which each tag has a header with a delete
 * button followed by its editable field form, and saves and syncs the edited values. onCreateView
 * keeps the inflater and container. onActivityCreated then reads the message id from the host
 * EditIncidentActivity and calls dataSetup, which queries the message-tag provider and rebuilds
 * the list. FormFragment supplies the field views and fills the shared tagValues list, which
 * storeValues writes through WizardActivity. A nested date dialog sends a picked date back through
 * setEdit.
 */
package csir.cmore.saw;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.saw.wizard.WizardActivity;
import csir.cmore.saw.wizard.fragment.FormFragment;
import csir.cmore.sync.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TagListFragment extends Fragment {
	private static final String TAG = "TagListFragment";

	private final static IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    private final static TagContract TAG_CONTRACT = new TagContract();
    private final static MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
    private final static TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
    private final static TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();
	/**
	 * Set in onActivityCreated by casting the host activity, so the fragment must sit in an
	 * EditIncidentActivity or the cast throws ClassCastException.
	 */
	private EditIncidentActivity mContext;
	private View mView;
	private LayoutInflater mInflater;

	private LinearLayout mLinearLayout;
	private Long mLocalId;

	private static final int RESOURCE_REQUEST_CODE = 1;
	private static final int COMMENT_REQUEST_CODE = 2;
	private ContentResolver mResolver;

	/**
	 * Filled by FormFragment.populateTagFieldForm during dataSetup and written out by storeValues.
	 */
	List<TagValue> tagValues = new ArrayList<>();

	public TagListFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		mView = inflater.inflate(R.layout.fragment_tag_list, container, false);
		mLinearLayout = (LinearLayout) mView.findViewById(R.id.dynamic_fragments);

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mContext =(EditIncidentActivity) getActivity();
		mResolver = mContext.getContentResolver();
	    mLocalId = mContext.getMessageId();

	    // dataSetup reads mContext, mResolver and mLocalId set just above, and mView, mInflater
	    // and mLinearLayout set in onCreateView, so it can only run after both.
	    dataSetup();
	}

    // Populate the dynamic fields for forms
    public void dataSetup(){
    	// notifyDataSetChanged reruns this method, so both are cleared first; otherwise each
    	// rebuild would append a second copy of every header, field view and value.
    	tagValues.clear();
    	mLinearLayout.removeAllViews();

    	// Rows whose syncStatus is "delete" are skipped, so a tag removed with its delete button
    	// stays hidden on later rebuilds.
    	final String selection = "messageId = ? AND a.syncStatus <> ?";
		final String[] args = { Long.toString(mLocalId), "delete" };


    	Cursor messageTagCursor = mContext.getContentResolver().query(
                MESSAGE_TAG_CONTRACT.CONTENT_URI,
                MESSAGE_TAG_CONTRACT.PROJECTION,
                selection, args, "name ASC");

    	while (messageTagCursor.moveToNext()) {
    		final MessageTag messageTag = new MessageTag();
    		// This is the same container as mLinearLayout, so headers and field views become
    		// siblings in one list, which removeViewsWithTag depends on.
    		final LinearLayout tagValueList = (LinearLayout) mView.findViewById(R.id.dynamic_fragments);

    		//extract tag data
    		messageTag.loadEntity(messageTagCursor);

    		View tagView = mInflater.inflate(R.layout.item_tag, tagValueList, false);
    		tagValueList.addView(tagView);
    		// Keys the header by the message-tag id so removeViewsWithTag can find where this
    		// tag's views begin.
    		tagView.setTag(messageTag.getId());

			//Getting the instance of ImageButton and TextView
			ImageButton deleteButton = (ImageButton) tagView.findViewById(R.id.tButton);
			TextView nameTextView = (TextView) tagView.findViewById(R.id.tName);

			//Update tag name
			nameTextView.setText(messageTag.getTagName());

			//Remove tag from view
			deleteButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
							// set title
							alertDialogBuilder.setTitle("Delete Tag");

							// set dialog message
							alertDialogBuilder
									.setMessage("Are you sure you want to delete this tag?")
									.setCancelable(false)
									.setPositiveButton("Yes",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													ContentValues values = new ContentValues();
													values.put("syncStatus", "delete");
													// The row is marked for deletion rather than
													// removed, then a sync starts and the views are
													// stripped in place without a new query.
													Uri uri = Uri.parse(MESSAGE_TAG_CONTRACT.CONTENT_URI + "/"+ messageTag.getId());
													mResolver.update(uri, values, null, null);
													IncidentData.syncNow(mContext);
													removeViewsWithTag(messageTag.getId());

												}
											})
									.setNegativeButton("No",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									});

							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
							// show it
							alertDialog.show();


						}
					});

			// Appends this tag's fields into the same container and passes the shared tagValues
			// list, which storeValues later saves.
			FormFragment.populateTagFieldForm(mContext, mInflater, tagValueList, messageTag.getTagFields(mContext), tagValues, messageTag.getId());
    	}

    	messageTagCursor.close();

    	((ScrollView) mView.findViewById(R.id.ffScrollView)).smoothScrollTo(0, 0);
	    // Panning keeps the focused field in view when the keyboard opens, without resizing the
	    // layout.
	    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }


	/**
	 * Removes the view tagged with the id, then keeps removing the views after it whose tag is
	 * null or the same id, and stops at a view with another tag. For children [header 5, null,
	 * null, header 7] and id 5, index 0 is removed three times, leaving [header 7].
	 */
	public void removeViewsWithTag(Long tag) {
			for(int i = 0; i < mLinearLayout.getChildCount(); i++) {
				View view = mLinearLayout.getChildAt(i);

				if (tag.equals(view.getTag())) {
					mLinearLayout.removeView (view);
					while (i < mLinearLayout.getChildCount()) {
						view = mLinearLayout.getChildAt(i);

						if (view.getTag() == null || tag.equals(view.getTag())) {
							mLinearLayout.removeView (view);
						} else {
							break;
						}
					}
				}
			}
	}

    public void notifyDataSetChanged(){
        dataSetup();
    }

	public void setEdit(Long tag, String value){

	}

	public void delayedUpdate(){
		notifyDataSetChanged();
	}

	/**
	 * Opens on the yyyy-MM-dd date in its "date" argument, or on today if that argument is absent,
	 * empty or fails to parse. It passes the pick and its "editTag" id to the fragment with id
	 * tag_fragment.
	 */
	static public class DatePickerFragment extends DialogFragment
	implements DatePickerDialog.OnDateSetListener{

		private Date mDate;
		private SimpleDateFormat mDateFormat;
		private long mEditTag = 0L;

		@SuppressLint("SimpleDateFormat")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			final Calendar c = Calendar.getInstance();

			final Bundle bundle = this.getArguments();
			if(bundle != null){
				mEditTag = bundle.getLong("editTag", 0L);

				String paramDate = bundle.getString("date");
				if(paramDate != null && !paramDate.isEmpty()){
					try {
						mDate = mDateFormat.parse(paramDate);
						c.setTime(mDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Pass the chosen date on to the tag list fragment
			TagListFragment tlFragment = (TagListFragment)DatePickerFragment.this.getFragmentManager().findFragmentById(R.id.tag_fragment);
			Calendar c = Calendar.getInstance();
            // Setting only year, month and day keeps the current hour and minute, so the HH:mm
            // part below is the time of picking. DatePicker and Calendar both count months from
            // zero.
            c.set(year, month, day);
			tlFragment.setEdit(mEditTag, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime()));
		}
	}

	/**
	 * Save tag values into database.
	 **/
	public void storeValues(){
		WizardActivity.saveTagValues(mResolver, tagValues);
	}

	/**
	 * Saves, tells the user, then starts a sync so the stored values are sent at once.
	 */
	public void saveValues(){
	    storeValues();
	    Toast.makeText(mContext, "Changes saved and will be loaded to Cmore", Toast.LENGTH_LONG).show();

	    IncidentData.syncNow(mContext);
  	}

	/**
	 * Passes activity results on to FormFragment for processing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every request code is passed to FormFragment together with the host activity.
		FormFragment.processActivityResult(getActivity(), requestCode, resultCode, data);
	}
}
