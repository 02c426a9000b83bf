/*
 * Builds a data-entry form from a tag's fields and collects what the user enters as string
 * TagValue objects. For each field, populateTagFieldForm gets a TagValue, either the newest stored
 * one for a message tag or a new one seeded from preset values, and adds it to a caller-owned
 * list. It then inflates a row layout chosen by the field's data type and adds listeners that
 * write each edit straight back into that TagValue. Resource and media picks leave this screen:
 * the click saves the target view and value in static fields, and processActivityResult fills them
 * in when PickerActivity returns. The form is built once per fragment, and getTagValues later
 * stamps every collected value with the message id.
 */
package csir.cmore.saw.wizard.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;

import csir.cmore.lib.models.Comment;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Resource;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.process.ResourceProcessor;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.ISO8601;
import csir.cmore.saw.CommentPickerFragment;
import csir.cmore.saw.LoadCommentMediaAsync;
import csir.cmore.saw.PickerActivity;
import csir.cmore.saw.ResourcePickerFragment;
import csir.cmore.saw.TagHelper;
import csir.cmore.sync.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * A wizard page holding one tag's form. Its tagValues list lines up with tagFields and is filled
 * once, when the view is first created.
 */
public class FormFragment extends BaseWizardFragment {

    private static final String TAG = "FormFragment";

    /**
     * Bundle key for the serialized Tag that newInstance stores and onCreateView reads back; the
     * key string differs from the constant's name.
     */
    public static final String ARG_TAG = "tagFields";

    /**
     * Request code for a Resource pick started from a Message field; processActivityResult uses it
     * to choose the branch that handles the result.
     */
    public static final int RESOURCE_REQUEST_CODE = 111;
    /**
     * Request code for a Comment pick started from a Media field, so its result gets media-preview
     * handling.
     */
    public static final int COMMENT_REQUEST_CODE = 222;
    /**
     * One shared contract provides the content URI and projection for every tag-value query made
     * by getTagValueByTagFieldId.
     */
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();
    /**
     * Pending-pick state: a pick click sets these three just before starting PickerActivity, and
     * processActivityResult reads them and sets them back to null. Because they are static,
     * starting a second pick before the first returns makes the first result land in the second
     * field.
     */
    public static View tempPickResourceView = null;
    public static View tempClearView = null;
    public static TagValue tempPickValue = null;
    /**
     * Filled by populateTagFieldForm in the same order as tagFields. Listeners change the entries
     * in place, so the list always holds the current form input.
     */
    List<TagValue> tagValues = new ArrayList<>();
    List<TagField> tagFields = new ArrayList<>();

    /**
     * The Tag is passed whole as a Serializable argument and must not be null, since its picture
     * URL is read here; the title and icon URL are stored as separate strings next to it.
     */
    public static FormFragment newInstance(String text, Tag tag) {
        FormFragment fragment = new FormFragment();
        Bundle args = new Bundle();
        args.putString("Title", text);
        args.putString("IconURL", tag.getPicUrl());
        args.putSerializable(ARG_TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Always returns a non-null TagValue. When messageTagId is set, the newest stored row for this
     * field and message tag is loaded and returned as stored. Otherwise the preset values are
     * scanned, and because the loop never breaks, the last non-empty match wins: presets for field
     * 5 holding "a" and then "b" give "b". If neither source supplies a row, a fresh value is
     * stamped with both ids.
     */
    public static TagValue getTagValueByTagFieldId(Context context, Long tagFieldId, Long messageTagId, List<TagValue> preTagValues) {
        TagValue tagValue = new TagValue();
        if (messageTagId != null) {
            // Both ids go in as bound ? arguments, so each is passed as a plain value rather than
            // spliced into the selection text.
            String SELECTION = "tagFieldId = ? AND messageTagId = ?";
            String[] selectionArgs = new String[]{Long.toString(tagFieldId), Long.toString(messageTagId)};
            // Sorting by _id descending puts the most recently inserted row first, so moveToFirst
            // below picks the latest value when several rows exist for this pair.
            Cursor tagValueCursor = context.getContentResolver().query(TAG_VALUE_CONTRACT.CONTENT_URI, TAG_VALUE_CONTRACT.PROJECTION, SELECTION, selectionArgs, "_id DESC");

            try {
                if (tagValueCursor.moveToFirst()) {
                    tagValue.loadEntity(tagValueCursor);
                    return tagValue;
                }
            } finally {
                if (tagValueCursor != null) {
                    tagValueCursor.close();
                }
            }
        } else {
            // Take the value from the pre tag values
            if (preTagValues != null)
                for (TagValue preTagValue : preTagValues) {
                    // Empty preset values are skipped, so a blank preset never overwrites a
                    // non-empty one found earlier.
                    if (!TextUtils.isEmpty(preTagValue.getValue()))
                        if (preTagValue.getTagFieldId().equals(tagFieldId))
                            tagValue.setValue(preTagValue.getValue());
                }
        }

        // No stored tag value was found for the given tag field id, so fill in a new one
        tagValue.setTagFieldId(tagFieldId);
        // With no message tag id this stays null; getTagValues fills it in once the message id is
        // known.
        tagValue.setMessageTagId(messageTagId);
        return tagValue;
    }

    /**
     * Appends the new rows after the layout's existing children and uses no preset values.
     */
    public static void populateTagFieldForm(final Activity context, LayoutInflater inflater, LinearLayout mFragmentsLayout, List<TagField> tagFields, final List<TagValue> tagValues, Long messageTagId) {
        FormFragment.populateTagFieldForm(context, inflater, mFragmentsLayout, tagFields, tagValues, messageTagId, mFragmentsLayout.getChildCount(), null);
    }

    /**
     * For each field, the TagValue is added to tagValues before its row is built, so tagValues
     * keeps the order of tagFields even for fields whose row never edits its value. Rows are
     * inserted from startIndex upward, in field order.
     */
    public static void populateTagFieldForm(final Activity context, LayoutInflater inflater, LinearLayout mFragmentsLayout, List<TagField> tagFields, final List<TagValue> tagValues, Long messageTagId, int startIndex, List<TagValue> preTagValues) {

        for (TagField tagField : tagFields) {
            final TagValue tagValue = FormFragment.getTagValueByTagFieldId(context, tagField.getId(), messageTagId, preTagValues);
            tagValues.add(tagValue);
            // Starts with the string layout, so a data type that the switch below does not name is
            // shown as a plain text field.
            int resource = R.layout.fragment_tag_field_string_type;
            // Check for the data type
            switch (tagField.getDataType().name()) {
                case "Boolean":
                    resource = R.layout.fragment_tag_field_boolean;
                    break;
                case "String":
                    resource = R.layout.fragment_tag_field_string_type;
                    break;
                case "DateTime":
                    resource = R.layout.fragment_tag_field_date_time;
                    break;
                case "Date":
                    resource = R.layout.fragment_tag_field_date;
                    break;
                case "Number":
                    resource = R.layout.fragment_tag_field_number;
                    break;
                case "Lookup":
                    resource = R.layout.fragment_tag_lookup;
                    break;
                case "FixedLookup":
                    resource = R.layout.fragment_tag_lookup;
                    break;
                case "DynamicLookup":
                    resource = R.layout.fragment_tag_dynamic_lookup;
                    break;
                case "Message":
                    resource = R.layout.fragment_tag_lookup;
                    break;
                case "Media":
                    resource = R.layout.fragment_tag_field_media;
                    break;
                case "Duration":
                    resource = R.layout.fragment_tag_field_duration;
                    break;
            }

            // Inflate the view
            final View v = inflater.inflate(resource, mFragmentsLayout, false);

            // The row is tagged only when a message tag id is known; rows for a new form carry no
            // tag.
            if (messageTagId != null) {
                // Remember the message tag ID on the view
                v.setTag(messageTagId);
            }

            // Lookups are loaded for every field, whatever its type. Only the lookup branches use
            // them: one as dialog items, the other as autocomplete suggestions.
            final ArrayList<TagFieldLookup> tagFieldLookups = (ArrayList<TagFieldLookup>) tagField.getLookups(context);

            // Lookup and FixedLookup behave the same: a button opens a dialog of lookup values,
            // and a clear control empties the value.
            if (tagField.getDataType().name().equals("Lookup") || tagField.getDataType().name().equals("FixedLookup")) {
                // We're dealing with a lookup
                final Button button = (Button) v.findViewById(R.id.tag_field_value);
                final View clearView = v.findViewById(R.id.clear_value);

                TextView promptView = (TextView) v.findViewById(R.id.prompt);

                promptView.setText(tagField.getName());

                // The clear control is shown only when there is a non-empty value to clear.
                if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                    button.setText(tagValue.getValue());
                    clearView.setVisibility(View.VISIBLE);
                }

                // A field with no picture URL starts a background download and gets no icon on
                // this pass.
                final String picPath = tagField.getPicUrl();
                if (picPath == null) {
                    // download the pic
                    TagHelper.downloadIconAsync(tagField, context);
                } else {
                    try {
                        Drawable icon;
                        if (picPath.startsWith("file")) {
                            File imgFile = new File(picPath.replaceFirst("file:///", "/"));
                            icon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                        } else {
                            icon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_add);
                            // getDrawable returns the inner drawable, so the 72 by 72 size comes
                            // from the setBounds call below, not from the scale wrapper.
                            icon = new ScaleDrawable(icon, 0, 72, 72).getDrawable();
                        }

                        // setCompoundDrawables draws with the drawable's current bounds, so the
                        // bounds must be set first or the icon may not show.
                        icon.setBounds(0, 0, 72, 72);
                        button.setCompoundDrawables(icon, null, null, null);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to load image");
                        e.printStackTrace();
                    }
                }

                // Replaces the text set above; a null value shows the field name as a placeholder.
                button.setText(tagValue.getValue() != null ? tagValue.getValue() : tagField.getName());

                // With no lookups no click listener is set, so the button does nothing when
                // tapped.
                if (tagFieldLookups.size() > 0) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // First of up to two dialog levels. Choosing an item that has child
                            // lookups opens a second dialog of its children, and only a child's
                            // value is stored. An item with no children is stored directly.
                            final ArrayAdapter<TagFieldLookup> lookupAdapter = new TaglookupsAdapter(context, tagFieldLookups);

                            new AlertDialog.Builder(context)
                                    .setAdapter(lookupAdapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final TagFieldLookup tagLookup = lookupAdapter.getItem(which);
                                            // Child lookups are loaded when the item is chosen,
                                            // not when the form is built.
                                            final List<TagFieldLookup> lookupLookups = tagLookup.getLookups(context);

                                            if (lookupLookups.size() > 0) {
                                                final ArrayAdapter<TagFieldLookup> lookupLookupAdapter = new TaglookupsAdapter(context, lookupLookups);

                                                new AlertDialog.Builder(context)
                                                        .setAdapter(lookupLookupAdapter, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                TagFieldLookup tagLookup = lookupLookupAdapter.getItem(which);
                                                                button.setText(tagLookup.getValue());
                                                                // The child's value, not its parent's, becomes the
                                                                // stored value.
                                                                tagValue.setValue(tagLookup.getValue());

                                                                if (clearView.getVisibility() == View.GONE) {
                                                                    clearView.setVisibility(View.VISIBLE);
                                                                }

                                                                // Same icon handling as for the field, except that a
                                                                // non-file URL shows the library's no-image drawable
                                                                // instead of the add icon.
                                                                final String filePath = tagLookup.getPicUrl();
                                                                if (filePath == null) {
                                                                    // download the pic
                                                                    TagHelper.downloadIconAsync(tagLookup, context);
                                                                } else {
                                                                    try {
                                                                        Drawable icon;
                                                                        if (filePath.startsWith("file")) {
                                                                            File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                                                                            icon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                                                                        } else {
                                                                            icon = ContextCompat.getDrawable(context, csir.cmore.lib.R.drawable.no_image);
                                                                            icon = new ScaleDrawable(icon, 0, 72, 72).getDrawable();
                                                                        }

                                                                        icon.setBounds(0, 0, 72, 72);
                                                                        button.setCompoundDrawables(icon, null, null, null);
                                                                    } catch (Exception e) {
                                                                        Log.e(TAG, "Failed to load image");
                                                                        e.printStackTrace();
                                                                    }
                                                                }

                                                                // Closes the child dialog. The outer dialog is
                                                                // closed separately once this handler returns.
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .create()
                                                        .show();

                                            } else {
                                                // Leaf branch: the chosen top-level item has no
                                                // children, so its own icon and value are used.
                                                final String filePath = tagLookup.getPicUrl();
                                                if (filePath == null) {
                                                    // download the pic
                                                    TagHelper.downloadIconAsync(tagLookup, context);
                                                } else {
                                                    try {
                                                        Drawable icon;
                                                        if (filePath.startsWith("file")) {
                                                            File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                                                            icon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                                                        } else {
                                                            icon = ContextCompat.getDrawable(context, csir.cmore.lib.R.drawable.no_image);
                                                            icon = new ScaleDrawable(icon, 0, 72, 72).getDrawable();
                                                        }

                                                        icon.setBounds(0, 0, 72, 72);
                                                        button.setCompoundDrawables(icon, null, null, null);
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Failed to load image with lookup lookup!");
                                                        e.printStackTrace();
                                                    }
                                                }

                                                button.setText(tagLookup.getValue());
                                                // store the tag value
                                                tagValue.setValue(tagLookup.getValue());

                                                if (clearView.getVisibility() == View.GONE) {
                                                    clearView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                            // Runs on both paths, so the first dialog closes
                                            // whether or not a child dialog was opened.
                                            dialog.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });
                }

                // Clearing stores an empty string rather than null, and restores the field name
                // and the field's own icon on the button.
                clearView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tagValue.setValue("");
                        clearView.setVisibility(View.GONE);
                        button.setText(tagField.getName());

                        try {
                            Drawable icon;
                            // Unlike the first setup, a null picPath here falls through to the add
                            // icon instead of starting a download.
                            if (picPath != null && picPath.startsWith("file")) {
                                File imgFile = new File(picPath.replaceFirst("file:///", "/"));
                                icon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                            } else {
                                icon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_add);
                                icon = new ScaleDrawable(icon, 0, 72, 72).getDrawable();
                            }

                            icon.setBounds(0, 0, 72, 72);
                            button.setCompoundDrawables(icon, null, null, null);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to load image");
                            e.printStackTrace();
                        }
                    }
                });

            } else if (tagField.getDataType().name().equals("DynamicLookup")) {
                // We're dealing with a dynamic lookup
                final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) v.findViewById(R.id.tag_field_value);
                ((TextView) v.findViewById(R.id.prompt)).setText(tagField.getName());

                // A dynamic lookup accepts any typed text; the lookups only feed the suggestion
                // dropdown.
                if (tagValue.getValue() != null && !tagValue.getValue().isEmpty())
                    autoCompleteTextView.setText(tagValue.getValue());

                // Replaces the text set just above, with an empty box for a null value. No watcher
                // is attached yet, so this prefill does not write to the TagValue.
                autoCompleteTextView.setText(tagValue.getValue() != null ? tagValue.getValue() : "");
                // Opens the suggestion list on tap, so the options show before anything is typed.
                autoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        autoCompleteTextView.showDropDown();
                    }
                });

                // Load the text adapter
                if (tagFieldLookups.size() > 0) {
                    // Suggestions are the lookup values in their stored order, one entry per
                    // lookup.
                    String[] options = new String[tagFieldLookups.size()];
                    int counter = 0;
                    for (TagFieldLookup tagFieldLookup : tagFieldLookups) {
                        options[counter++] = tagFieldLookup.getValue();
                    }
                    ArrayAdapter<String> lookupLookupAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, options);
                    autoCompleteTextView.setAdapter(lookupLookupAdapter);
                }

                autoCompleteTextView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit is stored as typed, including clearing the box, which stores
                        // an empty string.
                        tagValue.setValue(editable.toString());
                    }
                });

            } else if (tagField.getDataType().name().equals("Boolean")) {
                ((TextView) v.findViewById(R.id.prompt)).setText(tagField.getName());
                final View clearView = v.findViewById(R.id.clear_value);
                final Switch tagBool = (Switch) v.findViewById(R.id.tag_field_value);
                // The hint, or a default prompt, is used as the switch's label.
                tagBool.setText(tagField.getHint() != null ? tagField.getHint() : "Enter field value");
                // Only the exact string "true" checks the switch; null, "false" or any other text
                // leaves it off.
                tagBool.setChecked((tagValue.getValue() != null) ? (tagValue.getValue().equals("true")) : false);

                // The clear control shows for any non-null value, including an empty string.
                if (tagValue.getValue() != null)
                    clearView.setVisibility(View.VISIBLE);

                tagBool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        Log.d(TAG, "Setting the BOOL value: " + isChecked);
                        tagValue.setValue((isChecked) ? "true" : "false");

                        if (clearView.getVisibility() == View.GONE)
                            clearView.setVisibility(View.VISIBLE);
                    }
                });
                if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                    tagBool.setChecked((tagValue.getValue().equals("true")) ? true : false);
                }

                clearView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Order matters: if the switch was on, setChecked(false) fires the
                        // listener, which stores "false" and shows the clear control. The next two
                        // lines then replace that with an empty value and hide the control. In the
                        // reverse order, the value would end as "false".
                        tagBool.setChecked(false);
                        tagValue.setValue("");
                        clearView.setVisibility(View.GONE);
                    }
                });
            } else if (tagField.getDataType().name().equals("Duration")) {
                ((TextView) v.findViewById(R.id.prompt)).setText(tagField.getName());
                // Durations are stored as a whole number of seconds in the value string.
                // timeValues holds [days, hours, minutes] and is the state shared by both
                // listeners below.
                final TextView time_duration = (TextView) v.findViewById(R.id.set_time_duration);
                final EditText day_duration = (EditText) v.findViewById(R.id.day_duration);
                final List<Integer> timeValues = new ArrayList<>();
                if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                    // The stored value must be an integer count of seconds. For example, 93784
                    // gives 1 day, (93784 / 3600) % 24 = 2 hours and (93784 / 60) % 60 = 3
                    // minutes; the remaining 4 seconds are dropped.
                    int durationSeconds = Integer.parseInt(tagValue.getValue());
                    int days = durationSeconds / 86400;
                    int hours = (durationSeconds / 3600) % 24;
                    int minutes = (durationSeconds / 60) % 60;
                    timeValues.add(days);
                    timeValues.add(hours);
                    timeValues.add(minutes);
                    // The day box is filled only from a stored value; otherwise it stays empty and
                    // reads as 0 days.
                    day_duration.setText((String.valueOf(timeValues.get(0))) + "");
                } else {
                    timeValues.add(0);
                    timeValues.add(0);
                    timeValues.add(0);
                }
                // Hours and minutes are padded to two digits, so 2 hours and 3 minutes shows as
                // "02:03".
                time_duration.setText(String.format("%02d", timeValues.get(1)) + ":" + String.format("%02d", timeValues.get(2)));
                day_duration.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // An empty day box counts as 0 days; other text must parse as an int.
                        int days = 0;
                        if (!editable.toString().isEmpty()) {
                            days = Integer.parseInt(editable.toString());
                        }
                        int hours = timeValues.get(1);
                        int minutes = timeValues.get(2);
                        // For example, 2 days, 3 hours and 15 minutes give 172800 + 10800 + 900 =
                        // 183700. The sum is an int, so more than 24855 days overflows it.
                        int duration = days * 60 * 60 * 24 + hours * 60 * 60 + minutes * 60;
                        tagValue.setValue(duration + "");
                        // The list is rebuilt instead of updated in place, so indexes 0, 1 and 2
                        // always mean days, hours and minutes.
                        timeValues.clear();
                        timeValues.add(days);
                        timeValues.add(hours);
                        timeValues.add(minutes);
                    }
                });
                time_duration.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimePickerDialog.OnTimeSetListener updateTime = new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                // Keeps the day count and replaces hours and minutes with the
                                // picked time.
                                int days = timeValues.get(0);
                                int hours = hour;
                                int minutes = minute;
                                int duration = days * 60 * 60 * 24 + hours * 60 * 60 + minutes * 60;
                                tagValue.setValue(duration + "");
                                timeValues.clear();
                                timeValues.add(days);
                                timeValues.add(hours);
                                timeValues.add(minutes);
                                time_duration.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
                            }
                        };

                        // Opens at the current hours and minutes in 24-hour mode, whatever the
                        // device setting.
                        TimePickerDialog dialogFragment = new TimePickerDialog(context, updateTime, timeValues.get(1), timeValues.get(2), true);
                        dialogFragment.show();
                    }
                });
            } else if (tagField.getDataType().name().equals("DateTime")) {
                ((TextView) v.findViewById(R.id.prompt)).setText(tagField.getName());
                final View clearView = v.findViewById(R.id.clear_value);
                final TextView dateView = (TextView) v.findViewById(R.id.add_date);
                final TextView timeView = (TextView) v.findViewById(R.id.add_time);

                // A stored value that does not parse as ISO 8601 is shown as the current date and
                // time, but the stored string is left as it is.
                if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                    Calendar calendar;

                    try {
                        calendar = ISO8601.toCalendar(tagValue.getValue());
                    } catch (ParseException e) {
                        calendar = Calendar.getInstance();
                    }

                    // Calendar months start at 0, hence the + 1. Month and day are not
                    // zero-padded, so a single-digit month or day shows as one digit.
                    String date = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

                    dateView.setText(date);
                    timeView.setText(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE)));
                    clearView.setVisibility(View.VISIBLE);
                } else {
                    // Placeholder text shown when no date and time is set.
                    dateView.setText("yyyy-MM-dd");
                    timeView.setText("HH:mm");
                }

                dateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar c = Calendar.getInstance();

                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog.OnDateSetListener update = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Starts from the stored value, so a previously picked time is
                                // kept and only the date changes.
                                Calendar calendar = storedOrNow(tagValue);

                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                String date = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
                                // The whole calendar, including the time kept from before, is
                                // stored as one ISO 8601 string.
                                tagValue.setValue(ISO8601.fromCalendar(calendar));

                                dateView.setText(date);
                                timeView.setText(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE)));

                                if (clearView.getVisibility() == View.GONE)
                                    clearView.setVisibility(View.VISIBLE);
                            }
                        };

                        DatePickerDialog dialogFragment;

                        // Only null opens at today's date. An empty value left by the clear
                        // control goes into the try block, fails to parse and also falls back to
                        // today.
                        if (tagValue.getValue() == null) {
                            dialogFragment = new DatePickerDialog(context, update, year, month, day);
                        } else {
                            try {
                                Calendar cal = ISO8601.toCalendar(tagValue.getValue());
                                dialogFragment = new DatePickerDialog(context, update, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                            } catch (Exception e) {
                                dialogFragment = new DatePickerDialog(context, update, year, month, day);
                                e.printStackTrace();
                            }
                        }
                        dialogFragment.show();
                    }
                });

                timeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar c = Calendar.getInstance();

                        int hour = c.get(Calendar.HOUR_OF_DAY);
                        int minute = c.get(Calendar.MINUTE);
                        TimePickerDialog.OnTimeSetListener updateTime = new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Starts from the stored value, so the date is kept and only the
                                // hour and minute change. Seconds come from the stored value or
                                // from the current time.
                                Calendar calendar = storedOrNow(tagValue);

                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);

                                String date = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
                                tagValue.setValue(ISO8601.fromCalendar(calendar));

                                dateView.setText(date);
                                timeView.setText(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE)));
                                if (clearView.getVisibility() == View.GONE)
                                    clearView.setVisibility(View.VISIBLE);
                            }
                        };

                        TimePickerDialog dialogFragment;

                        if (tagValue.getValue() == null) {
                            // Unlike the Duration picker, this dialog follows the device's 12-hour
                            // or 24-hour setting.
                            dialogFragment = new TimePickerDialog(context, updateTime, hour, minute, DateFormat.is24HourFormat(context));
                        } else {
                            try {
                                final Calendar cal = ISO8601.toCalendar(tagValue.getValue());
                                dialogFragment = new TimePickerDialog(context, updateTime, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
                            } catch (Exception e) {
                                dialogFragment = new TimePickerDialog(context, updateTime, hour, minute, DateFormat.is24HourFormat(context));
                                e.printStackTrace();
                            }
                        }

                        dialogFragment.show();
                    }
                });

                // Looks up the same clear control already held in clearView and resets both halves
                // to their placeholders.
                v.findViewById(R.id.clear_value).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tagValue.setValue("");
                        dateView.setText("yyyy-MM-dd");
                        timeView.setText("HH:mm");
                        clearView.setVisibility(View.GONE);
                    }
                });

            } else if (tagField.getDataType().name().equals("Date")) {
                ((TextView) v.findViewById(R.id.prompt)).setText(tagField.getName());
                final View clearView = v.findViewById(R.id.clear_value);
                // A Date field shows only a date but stores a full ISO 8601 timestamp.
                final Button dateButton = (Button) v.findViewById(R.id.tag_field_value);

                if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                    Calendar calendar;

                    try {
                        calendar = ISO8601.toCalendar(tagValue.getValue());
                    } catch (ParseException e) {
                        calendar = Calendar.getInstance();
                    }

                    String date = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

                    dateButton.setText(date);
                    clearView.setVisibility(View.VISIBLE);
                } else {
                    dateButton.setText("yyyy-MM-dd");
                }

                dateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar c = Calendar.getInstance();

                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog.OnDateSetListener update = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Starts from now, so the stored timestamp carries the current
                                // time of day rather than midnight.
                                Calendar calendar = Calendar.getInstance();

                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                String date = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
                                tagValue.setValue(ISO8601.fromCalendar(calendar));
                                dateButton.setText(date);
                                if (clearView.getVisibility() == View.GONE)
                                    clearView.setVisibility(View.VISIBLE);
                            }
                        };

                        DatePickerDialog dialogFragment;

                        if (tagValue.getValue() == null) {
                            dialogFragment = new DatePickerDialog(context, update, year, month, day);
                        } else {
                            try {
                                // Reads the leading part in the device's default time zone and
                                // ignores any trailing characters, such as a zone suffix. A value
                                // that does not match the pattern, including the empty string left
                                // by the clear control, opens the dialog at today.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                Date date = format.parse(tagValue.getValue());

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date);

                                dialogFragment = new DatePickerDialog(context, update, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                            } catch (Exception e) {
                                dialogFragment = new DatePickerDialog(context, update, year, month, day);
                                e.printStackTrace();
                            }
                        }

                        dialogFragment.show();
                    }
                });

                // Clearing stores an empty string and puts the placeholder back on the button.
                clearView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tagValue.setValue("");
                        clearView.setVisibility(View.GONE);
                        dateButton.setText("yyyy-MM-dd");
                    }
                });
            } else if (tagField.getDataType().name().equals("Message")) {
                // A Message field stores the server id of a Resource chosen in PickerActivity and
                // shows that resource's description.
                final Button button = (Button) v.findViewById(R.id.tag_field_value);
                final View clearView = v.findViewById(R.id.clear_value);

                ((TextView) v.findViewById(R.id.prompt)).setText(tagField.getName());

                // Same icon handling as for lookup fields: a download starts when there is no URL,
                // and a non-file URL shows the add icon.
                final String picPath = tagField.getPicUrl();

                if (picPath == null) {
                    // download the pic
                    TagHelper.downloadIconAsync(tagField, context);
                } else {
                    try {
                        Drawable icon;

                        if (picPath.startsWith("file")) {
                            File imgFile = new File(picPath.replaceFirst("file:///", "/"));
                            icon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                        } else {
                            icon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_add);
                            icon = new ScaleDrawable(icon, 0, 72, 72).getDrawable();
                        }

                        icon.setBounds(0, 0, 72, 72);
                        button.setCompoundDrawables(icon, null, null, null);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to load image");
                        e.printStackTrace();
                    }
                }

                // We're dealing with a pick a resource
                ((TextView) v.findViewById(R.id.prompt)).setText(tagField.getName());

                // The stored value must be a numeric server id. If it does not parse or no
                // resource is found, the error is logged and the button keeps its inflated text,
                // but the clear control is still shown.
                if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                    try {
                        ResourceProcessor resourceProcessor = new ResourceProcessor(context);
                        Resource pickedResource = resourceProcessor.findByServerId(Long.parseLong(tagValue.getValue()));
                        button.setText(pickedResource.getDescription());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    clearView.setVisibility(View.VISIBLE);
                } else {
                    button.setText(tagField.getName());
                }
                    // button listener
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The whole row is saved because processActivityResult looks up
                            // tag_field_value inside it to show the chosen description.
                            tempPickResourceView = v;
                            tempPickValue = tagValue;
                            tempClearView = clearView;
                            Intent intent = new Intent(context, PickerActivity.class);
                            // Passes the field's accepted server tag id as an extra to the picker.
                            intent.putExtra("serverAcceptedTagID", tagField.getAcceptedServerTagId());
                            intent.putExtra("pickerType", PickerActivity.RESOURCE_TYPE);

                            // Start the activity
                            context.startActivityForResult(intent, RESOURCE_REQUEST_CODE);
                        }
                    });

                // Clearing restores the field name and stores an empty string.
                clearView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button.setText(tagField.getName());
                        tagValue.setValue("");
                        clearView.setVisibility(View.GONE);
                    }
                });
            } else if (tagField.getDataType().name().equals("Media")) {
                ((TextView) v.findViewById(R.id.prompt)).setText(tagField.getName());

                // A Media field stores the server id of a picked Comment and shows its description
                // and a preview.
                final View resourceView = v.findViewById(R.id.resource_name);
                final TextView resourceName = (TextView) v.findViewById(R.id.tag_field_value);

                if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                    final CommentProcessor commentProcessor = new CommentProcessor(context);
                    final Comment comment;
                    // Long.decode also accepts hex and reads a leading 0 as octal, so "010" gives
                    // 8. Text that is not a number throws here.
                    comment = commentProcessor.findByServerId(Long.decode(tagValue.getValue()));
                    if (comment != null) {
                        resourceName.setText(comment.getDescription());
                        ImageView imageView = (ImageView) v.findViewById(R.id.image_preview);

                        processImageView(context, comment, imageView);
                        // Raises the row to 440 pixels so the preview fits; processActivityResult
                        // does the same after a new pick.
                        v.findViewById(R.id.name_wrapper).setMinimumHeight(440);
                    } else {
                        // When no local comment matches, the raw stored id is shown as the label.
                        resourceName.setText(tagValue.getValue());
                    }

                    resourceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                } else {
                    // The escaped quotes are part of the text, so the placeholder shows inside
                    // quotation marks.
                    resourceName.setText("\"Pick your media item...\"");
                }
                FloatingActionButton resourceSelect = (FloatingActionButton) v.findViewById(R.id.resource_select);
                resourceSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the resource_name view as the target. processActivityResult looks
                        // up tag_field_value, name_wrapper and image_preview inside it, so those
                        // ids must sit under resource_name in the layout.
                        tempPickResourceView = resourceView;
                        tempPickValue = tagValue;
                        // Media rows have no clear control, so this is set to null and the comment
                        // branch of processActivityResult checks for it.
                        tempClearView = null;

                        Intent intent = new Intent(context, PickerActivity.class);
                        intent.putExtra("pickerType", PickerActivity.COMMENT_TYPE);
                        // Start the activity
                        context.startActivityForResult(intent, COMMENT_REQUEST_CODE);
                    }
                });
            } else if (tagField.getDataType().name().equals("Number")) {
                ((TextView) v.findViewById(R.id.prompt)).setText(tagField.getName());
                final EditText text = (EditText) v.findViewById(R.id.tag_field_value);

                // Increment view
                final View increment = v.findViewById(R.id.increment_number);
                // Decrement view
                final View decrement = v.findViewById(R.id.decrement_number);

                // Set the listeners
                increment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tries an int first, then a double, and an empty box becomes 0. Text that
                        // is neither makes parseDouble throw out of the listener.
                        if (!TextUtils.isEmpty(text.getText())) {
                            try {
                                int value = Integer.parseInt(text.getText().toString());
                                // The expression evaluates left to right, so value + 1 is added
                                // before the string is joined: "2" becomes "3", not "21".
                                text.setText(value + 1 + "");
                            } catch (Exception e) {
                                Double value = Double.parseDouble(text.getText().toString());
                                // For decimals, "2.5" becomes "3.5". Each setText also fires the
                                // watcher below, so the stored value follows the buttons.
                                text.setText(value + 1 + "");
                            }
                        } else {
                            text.setText("0");
                        }
                    }
                });

                decrement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(text.getText())) {
                            try {
                                int value = Integer.parseInt(text.getText().toString());
                                // A value that is not positive becomes 0, so -3 and 0 both give 0,
                                // while 5 gives 4.
                                text.setText((value > 0 ? value - 1 : 0) + "");
                            } catch (Exception e) {
                                Double value = Double.parseDouble(text.getText().toString());
                                text.setText((value > 0 ? value - 1 : 0) + "");
                            }
                        } else {
                            text.setText("0");
                        }
                    }
                });
                text.requestFocusFromTouch();
                text.setHint(tagField.getHint() != null ? tagField.getHint() : "Enter field value");
                // Filled before the watcher is attached, so the prefill does not write back to the
                // TagValue.
                text.setText(tagValue.getValue() != null ? tagValue.getValue() : "");
                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Stores the raw text, so a Number value may hold text that does not parse
                        // as a number.
                        tagValue.setValue(s.toString());
                    }
                });

                if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                    text.setText(tagValue.getValue());
                }
            } else {
                ((TextView) v.findViewById(R.id.prompt)).setText(tagField.getName());
                // Handles String and any data type not matched above, as a plain text box.
                final EditText text = (EditText) v.findViewById(R.id.tag_field_value);
                text.requestFocusFromTouch();
                text.setHint(tagField.getHint() != null ? tagField.getHint() : "Enter field value");
                text.setText(tagValue.getValue() != null ? tagValue.getValue() : "");
                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every change is stored as typed, and an empty box stores an empty
                        // string.
                        tagValue.setValue(s.toString());
                    }
                });

                if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                    text.setText(tagValue.getValue());
                }
            }

            // Add the view to the other views
            mFragmentsLayout.addView(v, startIndex++);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The form is built only once and mView is reused after that. Rebuilding would append a
        // second set of TagValues to tagValues and drop the in-progress input held by the existing
        // rows.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_form, container, false);
            // The arguments must hold the Tag under ARG_TAG, as newInstance stores it.
            final Tag tag = (Tag) getArguments().getSerializable(ARG_TAG);
            tagFields = tag.getTagFields(getContext());
            LinearLayout mFragmentsLayout = (LinearLayout) mView.findViewById(R.id.dynamic_fragments);
            // No message tag id and no preset values are passed, so every field starts with a
            // fresh empty TagValue and no query is made.
            FormFragment.populateTagFieldForm(getActivity(), inflater, mFragmentsLayout, tagFields, tagValues, null);
            ((ScrollView) mView.findViewById(R.id.ffScrollView)).smoothScrollTo(0, 0);
        }

        mListener.hideKeyboard();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Returns each lookup's display value in list order.
     */
    private ArrayList<String> getNames(List<TagFieldLookup> tagFieldLookups) {
        ArrayList<String> tagFieldLookupsNames = new ArrayList<>();
        for (TagFieldLookup tagFieldLookup : tagFieldLookups) {
            tagFieldLookupsNames.add(tagFieldLookup.getValue());
        }
        return tagFieldLookupsNames;
    }

    /**
     * Writes the message id into every collected value and returns the fragment's own list, so
     * later changes in the form also show in the returned list.
     */
    public List<TagValue> getTagValues(Long messageId) {
        for (TagValue tagValue : tagValues)
            tagValue.setMessageTagId(messageId);

        return tagValues;
    }

    /**
     * Delivers a pick to the field saved in the static pending-pick fields. A resource result
     * stores the resource's server id, and a comment result stores the comment's server id and
     * updates the preview. Result codes other than OK and cancel change nothing.
     */
    public static void processActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (RESOURCE_REQUEST_CODE == requestCode) {
                // The picked item comes back as a Serializable extra under the picker contract's
                // item-name key.
                Resource resource = (Resource) data.getSerializableExtra(ResourcePickerFragment.RESOURCE_CONTRACT.ITEM_NAME);

                // Set the view text
                if (tempPickResourceView != null) {
                    // A failure in setting the label, such as the view not being a TextView, is
                    // swallowed; the value below is still stored.
                    try {
                        ((TextView) tempPickResourceView.findViewById(R.id.tag_field_value)).setText(resource.getDescription());
                    } catch (Exception e) {
                    }
                    tempPickResourceView = null;
                }

                // Set the info stored in the value
                if (tempPickValue != null) {
                    // The Resource branch shows the clear control without a null check; the
                    // Message button always sets it together with the value.
                    tempPickValue.setValue(resource.getServerId().toString());
                    tempClearView.setVisibility(View.VISIBLE);
                    tempPickValue = null;
                }

            } else if (COMMENT_REQUEST_CODE == requestCode) {
                // Media picks come back as a Comment under the comment picker's item-name key.
                Comment comment = (Comment) data.getSerializableExtra(CommentPickerFragment.COMMENT_CONTRACT.ITEM_NAME);

                // Set the view text
                if (tempPickResourceView != null) {
                    ((TextView) tempPickResourceView.findViewById(R.id.tag_field_value)).setText(comment.getDescription());
                    tempPickResourceView.findViewById(R.id.name_wrapper).setMinimumHeight(440);

                    // Loads the preview for the new comment and makes it open the media when
                    // tapped.
                    processImageView(activity, comment, ((ImageView) tempPickResourceView.findViewById(R.id.image_preview)));

                    tempPickResourceView = null;
                }

                // Set the info stored in the value
                if (tempPickValue != null) {
                    tempPickValue.setValue(comment.getServerId().toString());
                    if (tempClearView != null) {
                        tempClearView.setVisibility(View.VISIBLE);
                    }
                    tempPickValue = null;
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled pick clears only the view reference; the pending value and clear control
            // stay until the next pick replaces them.
            tempPickResourceView = null;
        }
    }

    /**
     * Handles picks that were started through this fragment; the form's own pick buttons start
     * them through the Activity instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        processActivityResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * The stored date and time of a DateTime value, or now when it has none or it does not parse.
     */
    private static Calendar storedOrNow(TagValue tagValue) {
        if (tagValue.getValue() != null) {
            try {
                return ISO8601.toCalendar(tagValue.getValue());
            } catch (ParseException e) {
            }
        }
        return Calendar.getInstance();
    }

    /**
     * A missing or non-file picUrl is loaded asynchronously. A local one is decoded here for images
     * or shown as a play icon for videos; other types leave the preview as it is.
     */
    public static void processImageView(final Context context, final Comment comment, ImageView imageView) {

        if ((comment.getPicUrl() == null) || (!comment.getPicUrl().contains("file://"))) {
            new LoadCommentMediaAsync().execute(context, imageView, comment.getId(), comment.getMediaItemId(), comment.getMediaItemType());
        } else if ("Image".equals(comment.getMediaItemType())) {
            // The local image is decoded with the screen width as its target size.
            Bitmap bitmap = BitmapHelper.readBitmap(Uri.parse(comment.getPicUrl()), BitmapHelper.getScreenWidth(context));

            imageView.setImageBitmap(bitmap);
        } else if ("Video".equals(comment.getMediaItemType())) {
            imageView.setImageResource(R.drawable.ic_play_circle_outline_black_48dp);
        }

        // Tapping the preview reads the comment's media JSON to choose a MIME type. A missing key
        // makes getString throw, and the outer catch logs the error without opening anything.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    String mediaType = null;
                    String extension = null;

                    if (comment.getMediaItem() != null) {
                        JSONObject mediaItem = new JSONObject(comment.getMediaItem());
                        String mediaItemId = mediaItem.getString("mediaItemId");
                        String itemType = mediaItem.getString("mediaType");
                        // Read only so that an item without a mediaSubType key goes to the outer
                        // catch like any other missing key.
                        mediaItem.getString("mediaSubType");
                        String filePath = mediaItem.getString("filePath");

                        if (!mediaItemId.isEmpty()) {
                            // A non-numeric media item id aborts opening the item
                            Long.parseLong(mediaItemId);
                        }

                        if (!itemType.isEmpty()) {
                            mediaType = itemType;
                        }

                        if (!filePath.isEmpty()) {
                            try {
                                // Takes the text after the last dot, so "dir/photo.jpg" gives
                                // "jpg". A path with no dot gives lastIndexOf -1, and the whole
                                // path becomes the extension.
                                extension = filePath.substring(filePath.lastIndexOf(".") + 1);
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Image and Video open with wildcard types. Any other type, or none, is looked
                    // up from the extension.
                    if (mediaType != null) {
                        if (mediaType.equals("Image")) {
                            Intent i = new Intent();
                            i.setAction(android.content.Intent.ACTION_VIEW);
                            // The picUrl is opened, not the filePath from the JSON.
                            i.setDataAndType(Uri.parse(comment.getPicUrl()), "image/*");
                            context.startActivity(i);
                        } else if (mediaType.equals("Video")) {
                            Intent i = new Intent();
                            i.setAction(android.content.Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse(comment.getPicUrl()), "video/*");
                            context.startActivity(i);
                        } else {
                            MimeTypeMap mime = MimeTypeMap.getSingleton();

                            try {
                                Intent i = new Intent();
                                i.setAction(android.content.Intent.ACTION_VIEW);
                                i.setDataAndType(Uri.parse(comment.getPicUrl()), extension != null ? mime.getMimeTypeFromExtension(extension) : "application/*");
                                context.startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();

                                // show a toast for now
                                Toast.makeText(context, "No application found to open file", Toast.LENGTH_SHORT).show();

                                Intent i = new Intent();
                                i.setAction(android.content.Intent.ACTION_VIEW);
                                // This retry is inside the catch block; if it also fails, the
                                // outer catch logs the error.
                                i.setDataAndType(Uri.parse(comment.getPicUrl()), "application/*");
                                context.startActivity(i);
                            }
                        }
                    } else {
                        // With no media type in the JSON, only the extension decides the MIME
                        // type, with the same toast and retry on failure.
                        MimeTypeMap mime = MimeTypeMap.getSingleton();

                        try {
                            Intent i = new Intent();
                            i.setAction(android.content.Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse(comment.getPicUrl()), extension != null ? mime.getMimeTypeFromExtension(extension) : "application/*");
                            context.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();

                            // show a toast for now
                            Toast.makeText(context, "No application found to open file", Toast.LENGTH_SHORT).show();

                            Intent i = new Intent();
                            i.setAction(android.content.Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse(comment.getPicUrl()), "application/*");
                            context.startActivity(i);
                        }
                    }

                } catch (Exception e){
                    Log.e(TAG, e.toString());
                }

            }
        });
    }

    @Override
    public String getValue() {
        // Always returns the fixed string "false"; the form's field values are read through
        // getTagValues instead.
        return "false";
    }

    /*
     * An adapter for listing the tag field's lookups
     */
    public static class TaglookupsAdapter extends ArrayAdapter<TagFieldLookup> {

        /**
         * Rows use the lookup layout, which has one title TextView and one icon ImageView.
         */
        private final LayoutInflater mInflater;
        private final Context mContext;
        private final int mResource;

        public TaglookupsAdapter(Context context, List<TagFieldLookup> objects) {
            super(context, R.layout.layout_tagfield_lookup, objects);
            mInflater = LayoutInflater.from(context);
            mContext = context;
            mResource = R.layout.layout_tagfield_lookup;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(mInflater, position, convertView, parent, mResource);
        }

        private View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent, int resource) {
            View view;
            TextView text;
            ImageView icon;

            // A recycled row is reused as it is, so every part it shows must be set again below.
            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            // The row must contain a TextView and an ImageView with these ids; a view of another
            // type is rethrown as IllegalStateException.
            try {
                text = (TextView) view.findViewById(R.id.tag_field_lookup_title);
                icon = (ImageView) view.findViewById(R.id.tag_field_lookup_icon);
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            TagFieldLookup item = getItem(position);
            text.setText(item.getValue());

            final String filePath = item.getPicUrl();
            // A missing URL starts a background download and blanks the icon, so a recycled row
            // does not show the previous item's picture.
            if (filePath == null) {
                // download the pic
                TagHelper.downloadIconAsync(item, mContext);
                icon.setImageBitmap(null);
            } else {
                try {
                    // load local files as bitmaps
                    if (filePath.startsWith("file")) {
                        File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                        // Decoded with a target width of 140 pixels.
                        Bitmap image = BitmapHelper.readBitmap(Uri.fromFile(imgFile), 140);

                        icon.setImageBitmap(image);
                    } else {
                        // A non-file URL shows the library's no-image placeholder.
                        icon.setImageDrawable(ContextCompat.getDrawable(mContext, csir.cmore.lib.R.drawable.no_image));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to load image");
                    e.printStackTrace();
                }
            }

            return view;
        }
    }

    /*
     * An adapter for listing incidents
     */
    public static class IncidentAdapter extends ArrayAdapter<Incident> {

        private final LayoutInflater mInflater;
        private final Context mContext;
        private final int mResource;

        /**
         * Uses the same row layout as the lookup adapter but fills it from Incident objects.
         */
        public IncidentAdapter(Context context, List<Incident> objects) {
            super(context, R.layout.layout_tagfield_lookup, objects);
            mInflater = LayoutInflater.from(context);
            mContext = context;
            mResource = R.layout.layout_tagfield_lookup;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(mInflater, position, convertView, parent, mResource);
        }

        private View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent, int resource) {
            View view;
            TextView text;
            ImageView icon;

            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            try {
                text = (TextView) view.findViewById(R.id.tag_field_lookup_title);
                icon = (ImageView) view.findViewById(R.id.tag_field_lookup_icon);
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            Incident item = getItem(position);
            // Incidents show their description as the row title.
            text.setText(item.getDescription());

            final String filePath = item.getPicUrl();
            // The icon is always blanked first, so a missing URL or a failed decode leaves this
            // row without an image. Unlike the lookup adapter, no download is started.
            icon.setImageBitmap(null);
            if (filePath != null) {
                try {
                    // load local files as bitmaps
                    if (filePath.startsWith("file")) {
                        File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                        Bitmap image = BitmapHelper.readBitmap(Uri.fromFile(imgFile), 140);

                        icon.setImageBitmap(image);
                    } else {
                        icon.setImageDrawable(ContextCompat.getDrawable(mContext, csir.cmore.lib.R.drawable.no_image));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to load image");
                    e.printStackTrace();
                }
            }

            return view;
        }
    }
}
