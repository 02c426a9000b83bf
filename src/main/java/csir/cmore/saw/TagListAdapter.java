/*
 * Shows the tags attached to one message, each with its fields and the latest value of each field,
 * and lets the user edit those values or delete a tag. The constructor loads a cursor of the
 * message's tag rows. getItem turns one cursor row into a TagItem by querying the tag's fields and
 * the newest stored value for each. getView builds each row's view once per position and caches
 * it, and ViewHolder lays out one label and one editor per field, inserting a value row marked
 * "upload" wherever a field has none yet. notifyDataSetChanged reloads the cursor and clears both
 * the view cache and the collected value ids, so every row is rebuilt from the provider.
 */
package csir.cmore.saw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagFieldLookupContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.support.ISO8601;
import csir.cmore.sync.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TagListAdapter extends BaseAdapter {
    /**
     * Owned by this adapter and replaced on every refresh; getItem and getItemId move its
     * position, so no caller may rely on where it points. Columns read from it are 0 for the
     * message-tag row id, 3 for the tag id and 7 for the tag name.
     */
    Cursor messageTagCursor;
    private Context mContext;
    private ContentResolver mResolver;
    private Long mLocalId;
    private LayoutInflater mInflater;
    private static final IncidentContract INCIDENT_CONTRACT =
            new IncidentContract();
    private static final MessageTagContract MESSAGE_TAG_CONTRACT =
            new MessageTagContract();
    private static final TagFieldContract TAG_FIELD_CONTRACT =
            new TagFieldContract();
    private static final TagFieldLookupContract TAG_FIELD_LOOKUP_CONTRACT =
            new TagFieldLookupContract();
    private static final TagValueContract TAG_VALUE_CONTRACT =
            new TagValueContract();
    private static final String TAG = "TagListAdapter";
    /**
     * String ids of the tag value rows behind every editor built so far, each id listed once; it
     * is reset together with viewCache on refresh.
     */
    public List<String> tagValueIds;
    /**
     * Built row views keyed by list position; getView returns these instead of recycling
     * convertView, so each row keeps its editors and their typed text while scrolling.
     */
    public ArrayMap<Integer, View> viewCache;

    /**
     * The query runs at once, so localId must be non-null: Long.toString unboxes it and would
     * throw on null.
     */
    public TagListAdapter(Context ctx, Long localId) {
        mContext = ctx;
        mResolver = ctx.getContentResolver();
        mInflater = LayoutInflater.from(ctx);
        mLocalId = localId;
        tagValueIds = new ArrayList<String>();
        viewCache = new ArrayMap<Integer, View>();
        messageTagCursor = loadTags();
    }

    /**
     * Returns this message's tag rows sorted by name, leaving out rows whose syncStatus is
     * "delete", so a tag deleted from a row vanishes on the next reload.
     */
    public Cursor loadTags() {
        String where = "messageId = ? AND a.syncStatus <> ?";
        String[] args = {Long.toString(mLocalId), "delete"};
        return mContext.getContentResolver().query(MESSAGE_TAG_CONTRACT.CONTENT_URI, MESSAGE_TAG_CONTRACT.PROJECTION, where, args, "name ASC");
    }

    @Override
    public void notifyDataSetChanged() {
        // The old cursor is closed only after the new one has been loaded, so the adapter never
        // holds a closed cursor.
        Cursor oldCursor = messageTagCursor;
        messageTagCursor = loadTags();
        if (oldCursor != null) {
            oldCursor.close();
        }
        super.notifyDataSetChanged();
        // Positions shift after a delete: with three tags, removing the one at position 1 moves
        // the old position 2 tag to 1, and a cached view at 1 would still show the deleted tag.
        viewCache = new ArrayMap<Integer, View>();
        tagValueIds = new ArrayList<String>();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type is enough because getView never reuses convertView.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return messageTagCursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Returns the tag id from column 3, not the message-tag row id, so two rows for the same
        // tag would share an id.
        messageTagCursor.moveToPosition(position);
        return messageTagCursor.getInt(3);//tagId
    }

    @Override
    public Object getItem(int position) {
        // Builds a new TagItem on each call from one query for the tag's fields plus one query per
        // field for its value; getView calls this even when it then returns a cached view.
        messageTagCursor.moveToPosition(position);
        TagItem item = new TagItem();
        item.fieldItems = new ArrayList<TagFieldItem>();
        item.messageId = mLocalId;
        item.tagId = messageTagCursor.getLong(3);
        item.messageTagId = messageTagCursor.getLong(0);
        item.name = messageTagCursor.getString(7);
        String where = "tagId = ?";
        String[] args = {Long.toString(item.tagId)};
        // Field rows come sorted by name; columns 0, 5 and 6 hold the field id, name and data
        // type.
        Cursor cursor = mContext.getContentResolver().query(TAG_FIELD_CONTRACT.CONTENT_URI, TAG_FIELD_CONTRACT.PROJECTION, where, args, "name ASC");
        try {
            while (cursor.moveToNext()) {
                TagFieldItem tfi = new TagFieldItem();
                tfi.tagFieldId = cursor.getLong(0); //tagFieldId
                tfi.name = cursor.getString(5); //name
                tfi.dataType = cursor.getString(6); //dataType
                where = "tagFieldId = ? AND messageTagId = ?";
                args = new String[]{Long.toString(tfi.tagFieldId), Long.toString(item.messageTagId)};
                // Sorting by _id descending puts the newest value first, so only that row is read;
                // with no row, tagValueId and value stay null and ViewHolder later creates the
                // value row.
                Cursor MessageTagFieldCursor = mContext.getContentResolver().query(TAG_VALUE_CONTRACT.CONTENT_URI, TAG_VALUE_CONTRACT.PROJECTION, where, args, "_id DESC");
                try {
                    // Get the last value that was entered
                    if (MessageTagFieldCursor.moveToNext()) {

                        tfi.tagValueId = MessageTagFieldCursor.getLong(0);//id
                        tfi.value = MessageTagFieldCursor.getString(7); //value
                    }

                } finally {
                    if (MessageTagFieldCursor != null) {
                        MessageTagFieldCursor.close();
                    }
                }
                item.fieldItems.add(tfi);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Builds every item in cursor order, running each item's field and value queries, so cost
     * grows with tags times fields.
     */
    public List<TagItem> getEntireCollection() {
        List<TagItem> collection = new ArrayList<TagItem>();
        int size = getCount();
        for (int i = 0; i < size; i++) {
            collection.add((TagItem) getItem(i));
        }

        return collection;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final TagItem tagItem = (TagItem) getItem(position);
        // A cached view is returned unchanged, so the freshly queried tagItem is used only when
        // the row is built for the first time.
        View result = viewCache.get(position);
        if (result == null) {
            result = mInflater.inflate(R.layout.item_tag, parent, false);
            // Building the holder may insert value rows and writes their new ids back into the
            // same TagFieldItem objects, which is why the loop below can find each line by
            // tagValueId.
            final ViewHolder holder = new ViewHolder(result, parent, tagItem);

            holder.nameTextView.setText(tagItem.name);

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            mContext);

                    alertDialogBuilder.setTitle("Delete Tag");
                    alertDialogBuilder.setMessage("Are you sure you want to delete this tag?")
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ContentValues values = new ContentValues();
                                            values.put("syncStatus", "delete");

                                            // The URI addresses one message-tag row by appending
                                            // its id to the contract's content URI.
                                            Uri uri = Uri.parse(MESSAGE_TAG_CONTRACT.CONTENT_URI + "/" + tagItem.messageTagId);

                                            // The row is only marked "delete" rather than removed;
                                            // the sync request and the reload follow, and
                                            // loadTags' filter hides the row at once.
                                            mResolver.update(uri, values, null, null);
                                            IncidentData.syncNow(mContext);
                                            notifyDataSetChanged();
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancelling leaves the tag untouched.
                                            dialog.cancel();
                                        }
                                    });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();

                }
            });

            // Each line is found by the value id that ViewHolder used as its key, so labels and
            // values land on the editor built for that same field; a miss is only logged.
            for (TagFieldItem tfi : tagItem.fieldItems) {
                ViewHolderLine vhl = holder.lines.get(tfi.tagValueId);
                if (vhl != null) {

                    vhl.fieldText.setText(tfi.name);

                    // DateTime values are parsed as ISO 8601 and shown as year-month-day
                    // hours:minutes in the device's default time zone; if parsing fails the raw
                    // stored string is shown instead.
                    if (tfi.dataType.equals("DateTime") && tfi.value != null && !tfi.value.isEmpty()) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            Calendar calendar = ISO8601.toCalendar(tfi.value);
                            String readableDate = sdf.format(calendar.getTime());
                            vhl.valueEdit.setText(readableDate);
                        } catch (ParseException e) {
                            vhl.valueEdit.setText(tfi.value);
                            e.printStackTrace();
                        }
                    } else {
                        vhl.valueEdit.setText(tfi.value);
                    }
                } else {
                    Log.d(TAG, "ViewHolderLine was null for tagValue: " + tfi.tagValueId);
                }
            }
            // Cached only after the whole row is built, so a failure above leaves no half-built
            // view under this position.
            viewCache.put(position, result);

        }
        return result;
    }

    /**
     * A snapshot of one message tag and its fields at the time getItem ran; it is not updated when
     * values change later.
     */
    class TagItem {
        List<TagFieldItem> fieldItems;
        Long messageId;
        Long tagId;
        Long messageTagId;
        String name;


    }

    /**
     * tagValueId is null until a value row exists and value is null when nothing has been stored;
     * dataType must name a CmoreConstants.TagFieldDataType constant.
     */
    class TagFieldItem {
        Long tagFieldId;
        Long tagValueId;
        String value;
        String name;
        String dataType;
    }

    /**
     * Builds one label view and one editor per field into the row's tLayout, in field-name order,
     * and keys each pair by its tag value id in lines.
     */
    class ViewHolder {
        private final TagItem mTagItem;
        TextView nameTextView;
        ImageButton deleteButton;
        ArrayMap<Long, ViewHolderLine> lines;
        LinearLayout lView;

        public ViewHolder(View convertView, ViewGroup parent, TagItem tagItem) {
            mTagItem = tagItem;
            nameTextView = (TextView) convertView.findViewById(R.id.tName);
            deleteButton = (ImageButton) convertView.findViewById(R.id.tButton);
            lView = (LinearLayout) convertView.findViewById(R.id.tLayout);
            lines = new ArrayMap<Long, ViewHolderLine>();

            for (final TagFieldItem tfi : mTagItem.fieldItems) {

                final ViewHolderLine vhl = new ViewHolderLine();
                vhl.fieldView = (LinearLayout) mInflater.inflate(R.layout.item_field, parent, false);
                // The first child of item_field must be a TextView and the first child of
                // item_field_value an AutoCompleteTextView, or these casts fail.
                vhl.fieldText = (TextView) vhl.fieldView.getChildAt(0);
                lView.addView(vhl.fieldView);
                vhl.valueView = (LinearLayout) mInflater.inflate(R.layout.item_field_value, parent, false);
                vhl.valueEdit = (AutoCompleteTextView) vhl.valueView.getChildAt(0);
                // A field without a stored value gets a new value row marked "upload", so merely
                // displaying a tag creates rows; its id is taken from the last path segment of the
                // URI the provider returns, which must therefore be non-null and numeric.
                if (tfi.tagValueId == null || tfi.tagValueId == 0) {
                    ContentValues values = new ContentValues();
                    values.put("tagFieldId", tfi.tagFieldId);
                    values.put("messageTagId", mTagItem.messageTagId);
                    values.put("syncStatus", "upload");
                    Log.d(TAG, "Creating new tagValue; fieldId: " + tfi.tagFieldId + ", messageTagId: " + mTagItem.messageTagId);
                    Uri newUri = mResolver.insert(TAG_VALUE_CONTRACT.CONTENT_URI, values);
                    tfi.tagValueId = Long.parseLong(newUri.getLastPathSegment());
                    IncidentData.syncNow(mContext);
                }
                // set the tagValueId as the tag of the value field
                vhl.valueEdit.setTag(tfi.tagValueId.toString());
                // valueOf throws when dataType is null or names no constant, which stops the whole
                // row from being built.
                switch (CmoreConstants.TagFieldDataType.valueOf(tfi.dataType)) {
                    case DateTime:
                        // DateTime editors take no typing; a click opens the date picker with the
                        // value row id under "editTag" and the current value under "date".
                        // mContext must be an Activity for the fragment manager cast.
                        vhl.valueEdit.setInputType(InputType.TYPE_NULL | InputType.TYPE_DATETIME_VARIATION_DATE);
                        vhl.valueEdit.setFocusable(false);
                        vhl.valueEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogFragment newFragment = new TagListFragment.DatePickerFragment();
                                Bundle bundle = new Bundle();
                                bundle.putLong("editTag", tfi.tagValueId);
                                bundle.putString("date", tfi.value);
                                newFragment.setArguments(bundle);
                                newFragment.show(((Activity) mContext).getFragmentManager(), "datePicker");
                            }
                        });
                        break;
                    case Number:
                        vhl.valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    // Lookup editors take no typing: a click queries this field's choices in
                    // sortOrder and shows them in a dialog list, and picking one puts its column 6
                    // text into the editor.
                    case Lookup:
                        vhl.valueEdit.setFocusable(false);
                        vhl.valueEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String where = "tagFieldId = ?";
                                String[] args = new String[]{tfi.tagFieldId.toString()};
                                Cursor cursor = mContext.getContentResolver().query(TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI, TAG_FIELD_LOOKUP_CONTRACT.PROJECTION, where, args, "sortOrder ASC");

                                String[] fromColumns = {"value"};
                                int[] toViews = {R.id.tagName}; // The TextView in item_tag_lookup
                                // Once the dialog is shown the adapter owns the cursor and the
                                // dismiss listener closes it; the finally closes it only when
                                // something failed before show.
                                boolean shown = false;
                                try {
                                    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(mContext, R.layout.item_tag_lookup, cursor, fromColumns, toViews, 0);
                                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(mContext);

                                    alt_bld.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            // Column 6 of a lookup row holds the choice text, the
                                            // same column DynamicLookup reads.
                                            String lookupValue = ((Cursor) adapter.getItem(item)).getString(6);
                                            dialog.dismiss();
                                            vhl.valueEdit.setText(lookupValue);
                                        }
                                    });
                                    AlertDialog alert = alt_bld.create();
                                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        public void onDismiss(DialogInterface dialog) {
                                            if (adapter.getCursor() != null) {
                                                adapter.getCursor().close();
                                            }
                                        }
                                    });

                                    alert.show();
                                    shown = true;

                                } finally {
                                    if (cursor != null && !shown) {
                                        cursor.close();
                                    }
                                }
                            }
                        });
                        break;
                    // Behaves exactly like Lookup: choices come from the same query and are picked
                    // from a dialog.
                    case FixedLookup:
                        vhl.valueEdit.setFocusable(false);
                        vhl.valueEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String where = "tagFieldId = ?";
                                String[] args = new String[]{tfi.tagFieldId.toString()};
                                Cursor cursor = mContext.getContentResolver().query(TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI, TAG_FIELD_LOOKUP_CONTRACT.PROJECTION, where, args, "sortOrder ASC");

                                String[] fromColumns = {"value"};
                                int[] toViews = {R.id.tagName}; // The TextView in item_tag_lookup
                                boolean shown = false;
                                try {
                                    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(mContext, R.layout.item_tag_lookup, cursor, fromColumns, toViews, 0);
                                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(mContext);

                                    alt_bld.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            String lookupValue = ((Cursor) adapter.getItem(item)).getString(6);
                                            dialog.dismiss();
                                            vhl.valueEdit.setText(lookupValue);
                                        }
                                    });
                                    AlertDialog alert = alt_bld.create();
                                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        public void onDismiss(DialogInterface dialog) {
                                            if (adapter.getCursor() != null) {
                                                adapter.getCursor().close();
                                            }
                                        }
                                    });

                                    alert.show();
                                    shown = true;

                                } finally {
                                    if (cursor != null && !shown) {
                                        cursor.close();
                                    }
                                }
                            }
                        });
                        break;
                    // DynamicLookup editors stay typable and suggest from a list loaded once, when
                    // the row is built; the first click installs a focus listener, so later focus
                    // gains open the drop-down.
                    case DynamicLookup:
                        final ArrayAdapter<String> adapter;
                        vhl.valueEdit.setFocusable(true);
                        vhl.valueEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                vhl.valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus) {
                                            vhl.valueEdit.showDropDown();
                                        }
                                    }
                                });
                                vhl.valueEdit.setFocusable(true);
                            }
                        });
                        String where = "tagFieldId = ?";
                        String[] args = new String[]{tfi.tagFieldId.toString()};
                        Cursor cursor = mContext.getContentResolver().query(TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI, TAG_FIELD_LOOKUP_CONTRACT.PROJECTION, where, args, "sortOrder ASC");

                        try {
                            // The array is sized by the row count and filled by cursor position,
                            // so it holds every choice in sortOrder with no gaps.
                            String[] adapterFields = new String[cursor.getCount()];
                            while (cursor.moveToNext()) {
                                adapterFields[cursor.getPosition()] = cursor.getString(6);
                            }
                            adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, adapterFields);
                            vhl.valueEdit.setAdapter(adapter);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // Picking a suggestion hides the soft keyboard; the text itself is filled
                        // in by the AutoCompleteTextView.
                        vhl.valueEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(),
                                        InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        });
                        break;
                }
                // The value view is added after its label, so the layout alternates label, value
                // for each field.
                lView.addView(vhl.valueView);
                lines.put(tfi.tagValueId, vhl);
                // The contains check keeps each value id in tagValueIds only once.
                if (!tagValueIds.contains(tfi.tagValueId.toString())) {
                    tagValueIds.add(tfi.tagValueId.toString());
                }
            }
        }
    }

    /**
     * The pair of views for one field: the label row with its text and the value row with its
     * editor, whose tag holds the value row id.
     */
    class ViewHolderLine {
        LinearLayout fieldView;
        LinearLayout valueView;
        TextView fieldText;
        AutoCompleteTextView valueEdit;
    }
}
