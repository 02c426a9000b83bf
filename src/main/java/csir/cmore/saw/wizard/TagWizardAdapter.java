/*
 * Feeds a RecyclerView with a flat list in which each tag is a header row followed by the rows of
 * that tag's field list. Field rows take the ordinal of their data type as view type, and header
 * rows take Integer.MAX_VALUE. For each tag the adapter keeps a field list and a TagValue list
 * aligned by index. onBindViewHolder hands each field's TagValue to a typed view holder, whose
 * widgets write edits straight into that object. Picker rows launch PickerActivity for a result
 * and park the target view and value in static fields until the host activity passes the result to
 * processActivityResult. save then writes one message-tag row per tag and inserts or updates only
 * the edited values under it.
 */
package csir.cmore.saw.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.Comment;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.models.Resource;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.ResourceProcessor;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.ISO8601;
import csir.cmore.saw.CommentPickerFragment;
import csir.cmore.saw.LoadCommentMediaAsync;
import csir.cmore.saw.PickerActivity;
import csir.cmore.saw.ResourcePickerFragment;
import csir.cmore.saw.TagHelper;
import csir.cmore.saw.wizard.fragment.FormFragment;
import csir.cmore.sync.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The context is held as an Activity rather than a plain Context because the holders call
 * startActivityForResult and runOnUiThread on it. The host activity must also forward its
 * onActivityResult to processActivityResult, or picked values never reach the rows.
 */
public class TagWizardAdapter extends RecyclerView.Adapter<TagWizardAdapter.WizardViewHolder> {

    /**
     * These two codes are the only request codes processActivityResult reacts to. Resource rows
     * start the picker with the first code and media rows with the second, so changing either
     * value means changing both the launch and the matching branch.
     */
    public final static int RESOURCE_REQUEST_CODE = 111;
    public final static int COMMENT_REQUEST_CODE = 222;

    /**
     * These fields are static, so they are shared by every adapter instance and hold at most one
     * pending pick at a time. A click sets them just before the picker starts, and
     * processActivityResult reads them and sets them back to null. A second launch before the
     * first result arrives overwrites the first target.
     */
    public static View tempPickResourceView = null, tempClearView = null;
    /**
     * This is the same TagValue object that sits in mTagValues, so setting the picked server id
     * here changes what save later persists for that row.
     */
    public static TagValue tempPickValue = null;

    /**
     * Every dialog, toast, content resolver call and activity launch in the holders goes through
     * this activity.
     */
    private Activity mContext;
    /**
     * Position 0 holds the most recently added tag. The order here sets both the row order and the
     * number shown in each header.
     */
    List<Tag> mTags = new ArrayList<Tag>();
    List<MessageTag> mMessageTags;
    /**
     * For a tag, index i of its field list pairs with index i of its value list. Each add method
     * appends a field and its value together, and onBindViewHolder depends on that pairing when it
     * uses the field's index to pick the value.
     */
    HashMap<Tag, List<TagField>> mTagFields = new HashMap<Tag, List<TagField>>();
    HashMap<Tag, List<TagValue>> mTagValues = new HashMap<Tag, List<TagValue>>();
    private static final String TAG = "";

    /**
     * Fills the tag, field and value lists before the adapter is attached. The overload used here
     * does not notify, which is fine because no RecyclerView is observing yet.
     */
    public TagWizardAdapter(Activity context,
                            List<Tag> tags,
                            Long messageID) {

        this.mContext = context;
        addTags(tags, messageID);
    }

    @Override
    public WizardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Log.d(TAG, "CreateViewHolder: " + viewType);
        // create a new view
        final LayoutInflater inflater = LayoutInflater.from(mContext);

        WizardViewHolder holder = null;

        CmoreConstants.TagFieldDataType[] enums = CmoreConstants.TagFieldDataType.values();

        // A header row gets Integer.MAX_VALUE. Any other type is read as an ordinal of
        // TagFieldDataType, and it is checked against the enum length first so an out-of-range
        // number cannot index past the array.
        if (viewType == Integer.MAX_VALUE) {
            View v = inflater.inflate(R.layout.item_tag, parent, false);
            holder = new TagViewHolder(v);
        } else if (viewType < enums.length)
            switch (enums[viewType]) {
                // String and Text fields share one layout and StringFieldViewHolder, so both
                // behave as single free-text inputs.
                case String:
                    holder = new StringFieldViewHolder(inflater.inflate(R.layout.fragment_tag_field_string_type, parent, false));
                    break;
                case Text:
                    View v = inflater.inflate(R.layout.fragment_tag_field_string_type, parent, false);
                    holder = new StringFieldViewHolder(v);
                    break;
                case Number:
                    View vnumber = inflater.inflate(R.layout.fragment_tag_field_number, parent, false);
                    holder = new NumberFieldViewHolder(vnumber);
                    break;
                case DateTime:
                    View vDate = inflater.inflate(R.layout.fragment_tag_field_date_time, parent, false);
                    holder = new DateTimeFieldViewHolder(vDate);
                    break;
                case Duration:
                    View vDuration = inflater.inflate(R.layout.fragment_tag_field_duration, parent, false);
                    holder = new DurationFieldViewHolder(vDuration);
                    break;
                case Date:
                    View vDateOnly = inflater.inflate(R.layout.fragment_tag_field_date, parent, false);
                    holder = new DateFieldViewHolder(vDateOnly);
                    break;
                case Boolean:
                    View vBoolean = inflater.inflate(R.layout.fragment_tag_field_boolean, parent, false);
                    holder = new BooleanFieldViewHolder(vBoolean);
                    break;
                // Lookup and FixedLookup both use LookupFieldViewHolder, which opens dialogs built
                // from the field's lookup list.
                case Lookup:
                    View vSelect = inflater.inflate(R.layout.fragment_tag_lookup, parent, false);
                    holder = new LookupFieldViewHolder(vSelect);
                    break;
                case Media:
                    View vMedia = inflater.inflate(R.layout.fragment_tag_field_media, parent, false);
                    holder = new MediaFieldViewHolder(vMedia);
                    break;
                // Message fields reuse the lookup layout but bind through ResourceFieldViewHolder.
                // That holder picks a resource through PickerActivity and stores the resource's
                // server id.
                case Message:
                    View vResource = inflater.inflate(R.layout.fragment_tag_lookup, parent, false);
                    holder = new ResourceFieldViewHolder(vResource);
                    break;
                case FixedLookup:
                    View vLookup = inflater.inflate(R.layout.fragment_tag_lookup, parent, false);
                    holder = new LookupFieldViewHolder(vLookup);
                    break;
                case DynamicLookup:
                    View vDynamicLookup = inflater.inflate(R.layout.fragment_tag_dynamic_lookup, parent, false);
                    holder = new DynamicLookupFieldViewHolder(vDynamicLookup);
                    break;
                // Any enum constant not listed above falls back to InvalidFieldViewHolder over the
                // string layout, so the field can still be edited as plain text.
                default:
                    View vString = inflater.inflate(R.layout.fragment_tag_field_string_type, parent, false);
                    holder = new InvalidFieldViewHolder(vString);
                    break;
            }
        else {
            // An ordinal at or beyond the enum length takes the same plain text fallback as an
            // unlisted data type.
            View v = inflater.inflate(R.layout.fragment_tag_field_string_type, parent, false);
            holder = new InvalidFieldViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final WizardViewHolder mHolder, final int position) {
        final BaseCmoreEntity item = getItemAt(position);
        Log.d(TAG, "onBindViewHolder: " + item.toJSONObject() + "-" + position);
        TagValue tagValue = null;
        // This is the same test as in getItemViewType: only header rows have the type
        // Integer.MAX_VALUE, so every other row holds a TagField.
        if (getItemViewType(position) != Integer.MAX_VALUE) {
            Tag tag = getParentOf((TagField) item);

            // indexOf goes by equals. If the same field appeared twice in one tag's list, both
            // rows would get the value at the first index.
            int index = mTagFields.get(tag).indexOf(item);
            tagValue = mTagValues.get(tag).get(index);
            mHolder.bindView(item, tagValue);
        } else
            ((TagViewHolder) mHolder).bindView((Tag) item, tagValue);
    }

    @Override
    public int getItemCount() {
        // Counts one header per tag plus the size of each tag's field list. Example: tags with 3
        // and 0 fields give 2 + 3 = 5 rows.
        int length = mTags.size();
        for (Tag mTag : mTags) {
            if (mTagFields.containsKey(mTag))
                length += mTagFields.get(mTag).size();
        }
        Log.d(TAG, "getItemCount: " + length);
        return length;
    }

    /**
     * Linear scan over the tags in row order. It returns the first tag whose field list contains
     * the field, or null when none does.
     */
    public Tag getParentOf(TagField mTagField) {
        for (Tag mTag : mTags)
            if (mTagFields.containsKey(mTag) && mTagFields.get(mTag).contains(mTagField)) {
                return mTag;
            }
        return null;
    }

    /**
     * Walks the rows in display order: each tag, then its fields. Example: tags A with fields a1
     * and a2, then B with b1, give 0 A, 1 a1, 2 a2, 3 B, 4 b1. Index 5 finds nothing and returns
     * null.
     */
    public BaseCmoreEntity getItemAt(int mIndex) {
        Log.d(TAG, "getItemAt: " + mIndex);
        int count = 0;
        for (Tag mTag : mTags) {
            // The post-increment compares the current count before advancing, so the first tag
            // matches index 0.
            if (count++ == mIndex) {
                return mTag;
            }
            for (TagField mTagField : mTagFields.get(mTag)) {
                if (count++ == mIndex) {
                    return mTagField;
                }
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        BaseCmoreEntity item = getItemAt(position);
        Log.d(TAG, "getItemViewType: " + position + "-" + item.toJSONObject().toString());
        if (item instanceof Tag) {
            // Headers are tested first. Every other item is cast to TagField, and its data type
            // ordinal becomes the view type that onCreateViewHolder maps back to a holder.
            return Integer.MAX_VALUE;
        } else
            return ((TagField) item).getDataType().ordinal();
    }

    /**
     * Acts only when a tag with the same id is already listed. It then adds newTag on top, seeded
     * with copies of that first match's current values. If no id matches, nothing is added and no
     * refresh happens.
     */
    public void addTag(Tag newTag) {
        Log.d(TAG, "addTag: " + newTag);
        for (final Tag mTag : mTags) {
            if (mTag.getId().equals(newTag.getId())) {
                addTag(newTag, mTagValues.get(mTag));
                break;
            }
        }
    }

    /**
     * A null tag is ignored. Otherwise the given values are wrapped in a map keyed by the new tag,
     * so the grouped addTags finds them and copies them into the new tag's rows.
     */
    public void addTag(Tag newTag, List<TagValue> preTagValues) {
        if (newTag != null) {
            HashMap<Tag, List<TagValue>> groupedPreviousTagValues = new HashMap<>();
            groupedPreviousTagValues.put(newTag, preTagValues);

            addTags(Arrays.asList(newTag), groupedPreviousTagValues);
        }
    }

    /**
     * Inserts at index 0, 1, 2 and so on, so the batch lands above any existing tags and keeps its
     * given order. Each field's value is looked up under the tag's message-tag row of messageId,
     * and a null id or no such row gives blank values. This overload does not call
     * notifyDataSetChanged, so callers after attachment must notify.
     */
    public void addTags(List<Tag> tags, Long messageId) {
        int index = 0;
        for (Tag tag : tags) {
            mTags.add(index++, tag);
            mTagValues.put(tag, new ArrayList<TagValue>());
            mTagFields.put(tag, new ArrayList<TagField>());
            // Finds the local message-tag row linking this tag to the message. Every field lookup
            // below uses that id, so one call per tag serves all its fields.
            Long messageTagId = new MessageTagProcessor(mContext).getLocalId(tag.getId(), messageId);

            // One value is appended for each field, which keeps the field and value lists the same
            // length. No pre-existing values are passed, so a value is either loaded from its
            // stored row or left blank.
            for (TagField tagField : tag.getTagFields(mContext)) {
                mTagFields.get(tag).add(tagField);
                mTagValues.get(tag).add(getTagValueByTagFieldId(mContext, tagField.getId(), messageTagId, null));
            }
        }
    }

    public void addTags(List<Tag> tags, HashMap<Tag, List<TagValue>> groupedTagValues) {
        // Each tag is inserted at index 0, so a batch ends up reversed on top of the list.
        // Example: adding [X, Y] gives Y, X, then the older tags. The Long overload keeps the
        // batch in its given order.
        for (Tag tag : tags) {
            Log.d(TAG, "Adding a new tag: " + tag);
            //Newly added tags go to the top
            mTags.add(0, tag);
            mTagValues.put(tag, new ArrayList<TagValue>());
            mTagFields.put(tag, new ArrayList<TagField>());

            List<TagField> tagFields = tag.getTagFields(mContext);
            // A tag without an entry in the map gets one blank value per field, with a null
            // message-tag id. It therefore has no stored row until save inserts one.
            if (!groupedTagValues.containsKey(tag)) {
                for (TagField tagField : tagFields) {
                    mTagFields.get(tag).add(tagField);
                    mTagValues.get(tag).add(getTagValueByTagFieldId(mContext, tagField.getId(), null, null));
                }
            } else {
                // The outer loop runs over the supplied values, not the fields. A field with no
                // matching value gets no row, and rows follow the order of the values. A value
                // whose field id matches none of the tag's fields is skipped.
                List<TagValue> tagValues = groupedTagValues.get(tag);
                for (TagValue tagValue : tagValues) {
                    for (TagField tagField : tag.getTagFields(mContext)) {
                        if (tagField.getId().equals(tagValue.getTagFieldId())) {
                            TagValue newTagValue = new TagValue();
                            // The JSON round trip builds a new TagValue object, so edits in this
                            // adapter's rows do not change the source tag's value objects.
                            newTagValue.loadJson(tagValue.toJSONObject());

                            mTagFields.get(tag).add(tagField);
                            mTagValues.get(tag).add(newTagValue);
                            break;
                        }
                    }
                }
            }
        }
        // Only this overload notifies. Rows added through the Long overload appear only after the
        // caller notifies.
        notifyDataSetChanged();
    }

    /**
     * Given a message-tag id, the stored value is read from the provider and returned with its row
     * id, which makes save update that row instead of inserting a new one. With no id, the last
     * non-empty entry in preTagValues for this field supplies the text. If neither applies, the
     * result is a blank value.
     */
    public static TagValue getTagValueByTagFieldId(Context context,
                                                   Long tagFieldID,
                                                   Long messageTagID,
                                                   List<TagValue> preTagValues) {
        final TagValue tagValue = new TagValue();
        //Check if we have an existing value
        if (messageTagID != null) {
            // Rows are sorted by _id DESC, so when several rows match the same field and message
            // tag, the one with the highest id is loaded.
            Cursor tagValueCursor = context.getContentResolver().query(TagValueContract.TAG_VALUE_CONTRACT.CONTENT_URI,
                    TagValueContract.TAG_VALUE_CONTRACT.PROJECTION,
                    "tagFieldId = ? AND messageTagId = ?",
                    new String[]{Long.toString(tagFieldID), Long.toString(messageTagID)},
                    "_id DESC");
            try {
                // On a match the loaded entity is returned at once and the field and message-tag
                // setters below are skipped. Those come from the stored row instead.
                if (tagValueCursor.moveToFirst()) {
                    tagValue.loadEntity(tagValueCursor);
                    return tagValue;
                }
            } finally {
                // The finally block closes the cursor on the early return as well as on the
                // fall-through.
                if (tagValueCursor != null)
                    tagValueCursor.close();
            }
        } else if (preTagValues != null) {
            // Empty entries are skipped and later matches overwrite earlier ones. Example: "a",
            // "", then "b" for the same field yield "b".
            for (final TagValue preTagValue : preTagValues) {
                if (!TextUtils.isEmpty(preTagValue.getValue())) {
                    if (preTagValue.getTagFieldId().equals(tagFieldID)) {
                        tagValue.setValue(preTagValue.getValue());
                    }
                }
            }
        }

        //This is a new one
        tagValue.setTagFieldId(tagFieldID);
        // A non-null message-tag id with no matching row also ends up here, so the blank value
        // carries that id but has no row id. saveTagValues will insert it only if it has been
        // edited.
        tagValue.setMessageTagId(messageTagID);
        return tagValue;
    }

    /**
     * Writes the message-tag id into every value of the tag in place when one is given, then
     * returns the adapter's own list. Changes made through it show up in the rows.
     */
    public List<TagValue> getTagValues(Tag tag, Long messageTagID) {
        if (messageTagID != null)
            for (TagValue tagValue : mTagValues.get(tag)) {
                tagValue.setMessageTagId(messageTagID);
            }
        return mTagValues.get(tag);
    }

    /**
     * Each tag, in row order, gets a new message-tag row with syncStatus "upload". Its edited
     * values are then saved under the new local id, and one toast is shown per tag.
     */
    public void save(Long messageId) {
        for (final Tag tag : mTags) {
            final ContentValues tagMessageValues = new ContentValues();
            tagMessageValues.put("tagId", tag.getId());
            tagMessageValues.put("messageId", messageId);
            tagMessageValues.put("syncStatus", "upload");

            // The insert always creates a new link row for the tag. Saving the same message twice
            // therefore produces a second message-tag row for each tag.
            final Uri messageUri = mContext.getContentResolver().insert(MessageTagContract.MESSAGE_TAG_CONTRACT.CONTENT_URI,
                    tagMessageValues);

            // The provider's returned URI ends with the new row's id. That id becomes the parent
            // of the tag's values saved next.
            final Long messageTagId = Long.parseLong(messageUri.getLastPathSegment());
            saveTagValues(mContext.getContentResolver(), mTagValues.get(tag), messageTagId);
            Toast.makeText(mContext, "Tag added to the event", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the ids of newly inserted rows only, in list order. Example: an unedited value, a
     * new edited value and a stored edited value give a list with one id. The stored one is
     * updated and the unedited one is left alone.
     */
    public List<Long> saveTagValues(ContentResolver contentResolver,
                                    List<TagValue> tagValues, Long messageTagId) {
        List<Long> id = new ArrayList<Long>();
        for (TagValue tagValue : tagValues) {
            // Values the user has not changed are skipped, so blank defaults never create rows.
            if (tagValue.isEdited()) {
                tagValue.setMessageTagId(messageTagId);
                // Both a null id and 0 are treated as not yet stored.
                if (tagValue.getId() == null || tagValue.getId().equals(0L))
                    id.add(insertTagValue(contentResolver, tagValue));
                else
                    updateTagValue(contentResolver, tagValue);
            }
        }
        return id;
    }

    /**
     * Only messageTagId, value and tagFieldId are written, with syncStatus "upload". The new id is
     * parsed from the last path segment of the returned URI.
     */
    private Long insertTagValue(ContentResolver contentResolver,
                                TagValue tagValue) {
        final ContentValues tagValues = new ContentValues();
        tagValues.put("messageTagId", tagValue.getMessageTagId());
        tagValues.put("value", tagValue.getValue());
        tagValues.put("tagFieldId", tagValue.getTagFieldId());
        tagValues.put("syncStatus", "upload");

        final Uri tagValueUri = contentResolver.insert(TagValueContract.TAG_VALUE_CONTRACT.CONTENT_URI, tagValues);
        return Long.parseLong(tagValueUri.getLastPathSegment());
    }

    /**
     * Writes the entity's full content values back to its own row by _id.
     */
    private void updateTagValue(ContentResolver contentResolver,
                                TagValue tagValue) {
        final ContentValues tagValues = tagValue.getContentValues();
        // An edited value that is now empty is marked "delete" rather than "change". Clearing a
        // stored field therefore flags the row for deletion instead of writing an empty string.
        tagValues.put("syncStatus",
                TextUtils.isEmpty(tagValue.getValue()) ? "delete" : "change"
        );

        contentResolver.update(TagValueContract.TAG_VALUE_CONTRACT.CONTENT_URI,
                tagValues, "_id = ?",
                new String[]{tagValue.getId().toString()});
    }

    /**
     * Only RESULT_OK with one of the two request codes changes anything. The selected item arrives
     * as a serializable extra, its description goes to the pending view, and its server id becomes
     * the pending value as a string.
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data) {
        final Activity hostActivity = mContext;
        if (resultCode == Activity.RESULT_OK) {
            if (RESOURCE_REQUEST_CODE == requestCode) {
                // The extra key comes from the resource picker's contract. The comment branch
                // below reads its own contract's key.
                Resource sel = (Resource) data.getSerializableExtra(ResourcePickerFragment.RESOURCE_CONTRACT.ITEM_NAME);

                if (tempPickResourceView != null) {
                    //Set the resource text value.

                    try {
                        // Any failure while finding or setting the text is swallowed, so a missing
                        // view or missing selection does not stop the value from being stored
                        // below.
                        TextView tPickValue = ((TextView) tempPickResourceView.findViewById(R.id.tag_field_value));
                        tPickValue.setText(sel.getDescription());
                    } catch (Exception e) {
                    }
                    // Clearing the reference after use stops a later result from writing into a
                    // view that may since have been recycled for another row.
                    tempPickResourceView = null;
                }
                if (tempPickValue != null) {
                    tempPickValue.setValue(sel.getServerId().toString());
                    tempPickValue = null;
                }
            } else if (COMMENT_REQUEST_CODE == requestCode) {
                // This branch is not wrapped in a try. The pending view must contain
                // tag_field_value, name_wrapper and image_preview, because each is looked up and
                // used directly.
                Comment sel = (Comment) data.getSerializableExtra(CommentPickerFragment.COMMENT_CONTRACT.ITEM_NAME);

                if (tempPickResourceView != null) {
                    //Set the resource text value.
                    TextView tPickValue = ((TextView) tempPickResourceView.findViewById(R.id.tag_field_value));
                    tPickValue.setText(sel.getDescription());
                    // The wrapper is given extra minimum height so the preview image set next has
                    // room, the same as when a media row binds an existing comment.
                    tempPickResourceView.findViewById(R.id.name_wrapper).setMinimumHeight(440);
                    processImageView(TagWizardAdapter.this.mContext, sel, (ImageView) tempPickResourceView.findViewById(R.id.image_preview));
                    tempPickResourceView = null;
                }
                if (tempPickValue != null) {
                    tempPickValue.setValue(sel.getServerId().toString());
                    tempPickValue = null;
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled pick drops only the view reference. tempPickValue stays set until the
            // next pick's click overwrites it.
            tempPickResourceView = null;
        }
    }

    public static void processImageView(final Context context, final Comment comment, final ImageView holderImageView) {
        if (comment.getPicUrl() == null || !comment.getPicUrl().contains("file://")) {
            final LoadCommentMediaAsync lResource = new LoadCommentMediaAsync();
            lResource.execute(context, holderImageView, comment.getId(), comment.getMediaItemId(), comment.getMediaItemType());
        } else if ("Image".equals(comment.getMediaItemType())) {
            //We need to load the bitmap
            final Bitmap outPic = BitmapHelper.readBitmap(Uri.parse(comment.getPicUrl()), BitmapHelper.getScreenWidth(context));
            holderImageView.setImageBitmap(outPic);

        } else if ("Video".equals(comment.getMediaItemType())) {
            // A local file whose type is neither Image nor Video leaves the image view unchanged.
            // It still gets the click listener below.
            holderImageView.setImageResource(R.drawable.ic_play_circle_outline_black_48dp);
        }
        // Tapping builds an ACTION_VIEW intent for the comment's pic URL. The MIME type comes from
        // the media item's JSON type when present, and otherwise from the file extension.
        holderImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String mediaType = null, mimetype;
                    String ext = null;

                    if (comment.getMediaItem() != null) {
                        JSONObject mItem = new JSONObject(comment.getMediaItem());
                        String idString = mItem.getString("mediaItemId");
                        String mType = mItem.getString("mediaType");
                        String mSType = mItem.getString("mediaSubType");
                        String filename = mItem.getString("filePath");

                        Long serverId = null;
                        // getString throws when a key is absent. Any such failure skips straight
                        // to the outer catch, which only logs, so the tap then does nothing.
                        if (!idString.isEmpty())
                            serverId = Long.valueOf(Long.parseLong(idString));

                        if (!mType.isEmpty())
                            mediaType = mType;

                        if (!mSType.isEmpty())
                            mimetype = mSType;

                        if (!filename.isEmpty()) {
                            try {
                                // Takes everything after the last dot. Example: "photo.jpg" gives
                                // "jpg". With no dot, lastIndexOf returns -1, so the whole name
                                // "README" becomes the extension.
                                ext = filename.substring((filename.lastIndexOf(".") + 1));
                            } catch (Exception ex) {
                                //Invalid extension, so not able to read and process
                            }
                        }
                    }

                    if (mediaType != null) {
                        if (mediaType.equals("Image")) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(comment.getPicUrl()), "image/*");
                            context.startActivity(intent);
                        } else if (mediaType.equals("Video")) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(comment.getPicUrl()), "video/*");
                            context.startActivity(intent);
                        } else {
                            MimeTypeMap mime = MimeTypeMap.getSingleton();

                            try {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                // MimeTypeMap returns null for an extension it does not know, and
                                // that null becomes the intent's type.
                                String mymime = ext != null ? mime.getMimeTypeFromExtension(ext) : "application/*";
                                intent.setDataAndType(Uri.parse(comment.getPicUrl()), mymime);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                                Toast.makeText(context, "No application found to open file", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(comment.getPicUrl()), "application/*");
                                context.startActivity(intent);
                            }
                        }
                    } else {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();

                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            String mymime = ext != null ? mime.getMimeTypeFromExtension(ext) : "application/*";
                            intent.setDataAndType(Uri.parse(comment.getPicUrl()), mymime);
                            context.startActivity(intent);
                        } catch (Exception ex) {
                            ThrowableExtension.printStackTrace(ex);
                            Toast.makeText(context, "No application found to open file", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(comment.getPicUrl()), "application/*");
                            context.startActivity(intent);
                        }
                    }
                } catch (Exception exxxx) {
                    // This catch covers JSON errors, number parsing and the retry launches, so a
                    // tap that fails anywhere only produces a log line.
                    Log.e("", exxxx.toString());
                }
            }
        });
    }

    /**
     * Header row for a tag. It shows a running number and the tag's name and offers deleting the
     * tag with all of its field rows.
     */
    public class TagViewHolder extends WizardViewHolder<Tag> {

        public TagViewHolder(View v) {
            super(v);
        }

        @Override
        protected TagValue bingViewLogic(Tag mItem, final TagValue incomingTagValue) {
            final Tag mTag = mItem;
            mView.setTag(mTag);
            mView.setBackgroundColor(Color.parseColor("#1b7e5a"));
            final ImageButton mButton = (ImageButton) mView.findViewById(R.id.tButton);

            final TextView mTextView = (TextView) mView.findViewById(R.id.tName);
            // Numbers count up from the bottom of the list. Example: with three tags, the top one
            // (index 0) shows "3-" before its name and the bottom one shows "1-". The newest tag
            // therefore carries the highest number.
            mTextView.setText((mTags.size() - mTags.indexOf(mItem)) + "-" + mItem.getName());
            mTextView.setTextColor(Color.WHITE);

            // Deletion goes through a confirmation dialog that cannot be dismissed by touching
            // outside it. "No" only closes it.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            mContext);

                    // set title
                    alertDialogBuilder.setTitle("Delete Tag");

                    // set dialog message
                    alertDialogBuilder
                            .setMessage("Are you sure you want to delete this tag?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // remove the tag together with its fields and values
                                    mTags.remove(mTag);
                                    // The tag's field and value lists are dropped along with it,
                                    // so its unsaved edits are lost. The full refresh is needed
                                    // because every later position and header number shifts.
                                    mTagFields.remove(mTag);
                                    mTagValues.remove(mTag);
                                    TagWizardAdapter.this.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            });
            // Headers have no value, so this returns whatever came in, which is null from
            // onBindViewHolder.
            return incomingTagValue;
        }
    }

    /**
     * Plain text input for data types without a dedicated holder. The typed text is copied into
     * the value on every change.
     */
    public class InvalidFieldViewHolder
            extends WizardViewHolder<TagField> {

        public InvalidFieldViewHolder(View v) {
            super(v);
        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField, final TagValue incomingTagValue) {
            final TextView label = (TextView) mView.findViewById(R.id.prompt);
            label.setText(tagField.getName());
            final TagValue tagValue = incomingTagValue;
            // The field is asked to take focus on each bind, and the hint falls back to "Enter
            // field value" when the field has none.
            final EditText text = (EditText) mView.findViewById(R.id.tag_field_value);
            text.requestFocusFromTouch();
            String hint = tagField.getHint() != null ? tagField.getHint() : "Enter field value";
            text.setHint(hint);
            text.setText(tagValue.getValue() != null ? tagValue.getValue() : "");
            // The watcher writes each change straight into the TagValue shared with mTagValues,
            // which is what save reads later.
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    tagValue.setValue(s.toString());
                }
            });

            // Setting the same non-empty text again after the watcher is attached fires it, so the
            // current text is written back into the value.
            if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                text.setText(tagValue.getValue());
            }
            return tagValue;
        }
    }

    /**
     * Edits a span of time as a day count and an HH:mm time, and stores the total in seconds.
     */
    public class DurationFieldViewHolder extends WizardViewHolder<TagField> {

        /**
         * The watcher added by the last bind is kept so the next bind can remove it. Otherwise a
         * recycled row would keep writing day edits into a previous field's value.
         */
        private TextWatcher mDayWatcher;

        public DurationFieldViewHolder(View v) {
            super(v);

        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField, final TagValue incomingTagValue) {
            final TextView label = (TextView) mView.findViewById(R.id.prompt);
            label.setText(tagField.getName());
            final TagValue tagValue = incomingTagValue;

            final TextView time_duration = (TextView) mView.findViewById(R.id.set_time_duration);
            final EditText day_duration = (EditText) mView.findViewById(R.id.day_duration);
            // The old watcher is removed before the day text is set. Setting the text must not
            // feed a previous field's value.
            if (mDayWatcher != null)
                day_duration.removeTextChangedListener(mDayWatcher);

            // days, hours, minutes; the value itself is stored as total seconds
            final List<Integer> timeValues = new ArrayList<Integer>();

            if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                // Splits total seconds into parts. Example: 93784 seconds give 93784 / 86400 = 1
                // day, (93784 / 3600) % 24 = 2 hours and (93784 / 60) % 60 = 3 minutes. The
                // leftover 4 seconds are not shown and are lost once either part is edited.
                int seconds = Integer.parseInt(tagValue.getValue());
                int day = seconds / 86400;
                int hours = (seconds / (3600)) % 24;
                int minutes = (seconds / 60) % 60;
                timeValues.add(day);
                timeValues.add(hours);
                timeValues.add(minutes);
                day_duration.setText("" + String.valueOf(timeValues.get(0)));
            } else {
                timeValues.add(0);
                timeValues.add(0);
                timeValues.add(0);
            }
            // Hours and minutes are shown zero padded, so 2 hours and 3 minutes display as
            // "02:03". An empty value shows "00:00".
            time_duration.setText(String.format("%02d", timeValues.get(1)) + ":" + String.format("%02d", timeValues.get(2)));


            // The list holds days, hours and minutes in that order. The day watcher and the time
            // picker both read and replace it, so each keeps the other's latest part.
            day_duration.addTextChangedListener(mDayWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text counts as 0 days. The total combines the new day count with the
                    // stored hours and minutes. Example: 2 days, 1 hour and 30 minutes give 172800
                    // + 3600 + 1800 = 178200.
                    int day = 0;
                    if (!s.toString().isEmpty()) {
                        day = Integer.parseInt(s.toString());
                    }
                    int hours = timeValues.get(1);
                    int minutes = timeValues.get(2);
                    tagValue.setValue("" + ((minutes * 60) + (hours * 60 * 60) + (day * 60 * 60 * 24)));

                    // The parts are rewritten after each change so a later time pick keeps the day
                    // count just typed.
                    timeValues.clear();
                    timeValues.add(day);
                    timeValues.add(hours);
                    timeValues.add(minutes);
                }
            });

            time_duration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A picked time replaces hours and minutes, keeps the current day count,
                    // stores the new total and refreshes the time label.
                    TimePickerDialog.OnTimeSetListener updateTime = new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                            int day = timeValues.get(0);
                            int hours = hourOfDay;
                            int minutes = minute;
                            tagValue.setValue("" + ((minutes * 60) + (hours * 60 * 60) + (day * 60 * 60 * 24)));

                            timeValues.clear();
                            timeValues.add(day);
                            timeValues.add(hours);
                            timeValues.add(minutes);

                            time_duration.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
                        }
                    };
                    // The picker opens at the current hours and minutes and is always in 24-hour
                    // mode, whatever the device setting.
                    TimePickerDialog dialogFragment = new TimePickerDialog(TagWizardAdapter.this.mContext, updateTime,
                            timeValues.get(1),
                            timeValues.get(2),
                            true);
                    dialogFragment.show();
                }
            });
            return tagValue;
        }
    }

    /**
     * Row for a field whose value is a resource's server id. The button shows the chosen
     * resource's description and opens PickerActivity for a new choice.
     */
    public class ResourceFieldViewHolder
            extends WizardViewHolder<TagField> {

        public ResourceFieldViewHolder(View v) {
            super(v);

        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField,
                                         final TagValue incomingTagValue) {
            final TextView label = (TextView) mView.findViewById(R.id.prompt);
            label.setText(tagField.getName());
            final View resourceView = mView;

            final Button button = ((Button) mView.findViewById(R.id.tag_field_value));
            final View clearView = mView.findViewById(R.id.clear_value);
            final TagValue tagValue = incomingTagValue;
            ((TextView) mView.findViewById(R.id.prompt)).setText(tagField.getName());

            // Without a picture URL the field icon is requested in the background and nothing is
            // set on the button now. With one, the icon is loaded or a default is used.
            String localPath = tagField.getPicUrl();
            if (localPath == null) {
                TagHelper.downloadIconAsync(tagField, mContext);
            } else {
                try {
                    int size = 72;
                    Drawable icon;
                    if (localPath.startsWith("file")) {
                        File imgFile = new File(localPath.replaceFirst("file:///", "/"));
                        icon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                    } else {
                        // A URL that is not a file gets the platform's add icon. The ScaleDrawable
                        // wrapper is unwrapped again at once, so the icon itself is used.
                        icon = ContextCompat.getDrawable(TagWizardAdapter.this.mContext, android.R.drawable.ic_menu_add);
                        icon = new ScaleDrawable(icon, 0, (float) size, (float) size).getDrawable();
                    }
                    // setCompoundDrawables draws using the drawable's own bounds, so the icon is
                    // given a 72 by 72 box before it is attached.
                    icon.setBounds(0, 0, size, size);
                    button.setCompoundDrawables(icon, null, null, null);
                } catch (Exception e) {
                    Log.e("", "Failed to load image");
                    ThrowableExtension.printStackTrace(e);
                }
            }
            if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                try {
                    // The stored server id is looked up in the local resource table to show its
                    // description. A non-numeric value or missing resource is only logged, and the
                    // button keeps its previous text.
                    Resource resource = new ResourceProcessor(TagWizardAdapter.this.mContext).findByServerId(Long.parseLong(tagValue.getValue()));
                    button.setText(resource.getDescription());
                } catch (Exception exx) {
                    ThrowableExtension.printStackTrace(exx);
                }
                // The clear control is shown only when a value exists. Clearing below empties the
                // value but leaves the control visible.
                clearView.setVisibility(View.VISIBLE);
            } else {
                button.setText(tagField.getName());
            }
            // The picker can be opened whether or not a value is set.
            button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole row is parked as the pending view because
                        // processActivityResult finds tag_field_value inside it, and that id is
                        // this button.
                        tempPickResourceView = resourceView;
                        tempPickValue = tagValue;
                        tempClearView = clearView;
                        Intent intent = new Intent(TagWizardAdapter.this.mContext, PickerActivity.class);
                        // The field's accepted server tag id goes to the picker along with the
                        // resource picker type.
                        intent.putExtra("serverAcceptedTagID", tagField.getAcceptedServerTagId());
                        intent.putExtra("pickerType", PickerActivity.RESOURCE_TYPE);
                        TagWizardAdapter.this.mContext.startActivityForResult(intent, RESOURCE_REQUEST_CODE);
                    }
                });

            // Clearing restores the field name as the button text and stores an empty string. For
            // a stored value, save then marks it "delete".
            clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button.setText(tagField.getName());
                    tagValue.setValue("");
                }
            });
            return tagValue;
        }
    }

    /**
     * Row for a field whose value is a comment's server id. It shows the comment's description and
     * media preview and opens the comment picker.
     */
    public class MediaFieldViewHolder
            extends WizardViewHolder<TagField> {

        public MediaFieldViewHolder(View v) {
            super(v);

        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField, final TagValue incomingTagValue) {
            final TextView label = (TextView) mView.findViewById(R.id.prompt);
            label.setText(tagField.getName());
            final TagValue tagValue = incomingTagValue;
            final View resourceView = mView.findViewById(R.id.resource_name);
            final TextView resourceName = (TextView) mView.findViewById(R.id.tag_field_value);

            // Null and empty values are treated alike and show the placeholder text instead of a
            // lookup.
            if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                //Set the value
                CommentProcessor processor = new CommentProcessor(mContext);
                // Long.decode also reads "0x" and "#" prefixes as hex and a leading zero as octal.
                // A plain decimal id such as "42" decodes to 42.
                Comment myComment = processor.findByServerId(Long.decode(tagValue.getValue()));

                // A comment found locally shows its description and preview. Otherwise the raw
                // server id is shown as text.
                if (myComment != null) {
                    //Set the resource text value.
                    resourceName.setText(myComment.getDescription());
                    TagWizardAdapter.processImageView(TagWizardAdapter.this.mContext, myComment, (ImageView) mView.findViewById(R.id.image_preview));
                    mView.findViewById(R.id.name_wrapper).setMinimumHeight(440);

                } else {
                    //Just print the server_id
                    resourceName.setText(tagValue.getValue());
                }

                resourceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                resourceName.setText("\"Pick your media item...\"");
            }
            // The floating button, not the row, starts the pick.
            FloatingActionButton fab = (FloatingActionButton) mView.findViewById(R.id.resource_select);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The parked view is the resource_name view. processActivityResult looks up
                    // tag_field_value, name_wrapper and image_preview inside it, so those views
                    // must sit within it in the layout.
                    tempPickResourceView = resourceView;
                    tempPickValue = tagValue;
                    Intent intent = new Intent(TagWizardAdapter.this.mContext, PickerActivity.class);
                    intent.putExtra("pickerType", PickerActivity.COMMENT_TYPE);
                    TagWizardAdapter.this.mContext.startActivityForResult(intent, COMMENT_REQUEST_CODE);
                }
            });
            return tagValue;
        }
    }

    /**
     * Lookup row for choosing from a field's fixed lookup list. When the chosen entry has lookups
     * of its own, a second list follows, and the value becomes the text of the final entry.
     */
    public class LookupFieldViewHolder
            extends WizardViewHolder<TagField> {

        public LookupFieldViewHolder(View v) {
            super(v);
        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField, final TagValue incomingTagValue) {
            // Lookups are loaded on every bind, and the same list feeds the dialog built on each
            // click.
            final List<TagFieldLookup> tagFieldLookups = tagField.getLookups(mContext);

            final Button button = ((Button) mView.findViewById(R.id.tag_field_value));
            final View clearView = mView.findViewById(R.id.clear_value);
            final TagValue tagValue = incomingTagValue;
            ((TextView) mView.findViewById(R.id.prompt)).setText(tagField.getName());

            final String localPath = tagField.getPicUrl();
            // A non-empty value shows its text and the clear control. The label is set again
            // further down, so the later assignment is the one that shows.
            if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                button.setText(tagValue.getValue());
                clearView.setVisibility(View.VISIBLE);
            }

            // Same icon handling as resource rows: a null URL starts a background download, and a
            // file URL is loaded from disk.
            if (localPath == null) {
                TagHelper.downloadIconAsync(tagField, mContext);
            } else {
                try {
                    int size = 72;
                    Drawable icon;
                    if (localPath.startsWith("file")) {
                        File imgFile = new File(localPath.replaceFirst("file:///", "/"));
                        icon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                    } else {
                        icon = ContextCompat.getDrawable(TagWizardAdapter.this.mContext, android.R.drawable.ic_menu_add);
                        icon = new ScaleDrawable(icon, 0, (float) size, (float) size).getDrawable();
                    }
                    icon.setBounds(0, 0, size, size);
                    button.setCompoundDrawables(icon, null, null, null);
                } catch (Exception e) {
                    Log.e("", "Failed to load image");
                    ThrowableExtension.printStackTrace(e);
                }
            }

            // Only a null value falls back to the field name. An empty string, such as one left by
            // clearing, shows an empty label.
            button.setText(tagValue.getValue() != null ? tagValue.getValue() : tagField.getName());

            // With no lookups, no click listener is set here, so there is nothing to pick from.
            if (tagFieldLookups.size() > 0) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first dialog lists the field's lookups using the adapter class from
                        // FormFragment.
                        final FormFragment.TaglookupsAdapter lookupAdapter = new FormFragment.TaglookupsAdapter(TagWizardAdapter.this.mContext, tagFieldLookups);
                        AlertDialog.Builder lookupDialog = new AlertDialog.Builder(TagWizardAdapter.this.mContext)
                                .setAdapter(lookupAdapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final TagFieldLookup tagLookup = lookupAdapter.getItem(which);
                                        //We need to load the lookup lookups
                                        final List<TagFieldLookup> lookupLookups = tagLookup.getLookups(mContext);
                                        // Example: choosing "Vehicle" with lookups "Car" and
                                        // "Truck" opens a second list, and choosing "Truck" stores
                                        // "Truck". An entry with no lookups of its own is stored
                                        // directly.
                                        if (lookupLookups.size() > 0) {
                                            final FormFragment.TaglookupsAdapter lookupLookupAdapter = new FormFragment.TaglookupsAdapter(TagWizardAdapter.this.mContext, lookupLookups);
                                            AlertDialog.Builder lookupLookupDialog = new AlertDialog.Builder(TagWizardAdapter.this.mContext)
                                                    .setAdapter(lookupLookupAdapter, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            final TagFieldLookup tagLookup = lookupLookupAdapter.getItem(which);
                                                            // The second-level choice sets the button text and
                                                            // the value together, so what is shown matches what
                                                            // save writes.
                                                            button.setText(tagLookup.getValue());
                                                            tagValue.setValue(tagLookup.getValue());
                                                            if (clearView.getVisibility() == View.GONE)
                                                                clearView.setVisibility(View.VISIBLE);

                                                            String flp = tagLookup.getPicUrl();
                                                            if (flp == null) {
                                                                TagHelper.downloadIconAsync(tagLookup, mContext);
                                                            } else {
                                                                try {
                                                                    int size = 72;
                                                                    Drawable icon;
                                                                    if (flp.startsWith("file")) {
                                                                        File imgFile = new File(flp.replaceFirst("file:///", "/"));
                                                                        icon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                                                                    } else {
                                                                        // For chosen lookup entries without a file image,
                                                                        // the fallback is the library's no_image drawable
                                                                        // rather than the add icon used for the field
                                                                        // itself.
                                                                        icon = ContextCompat.getDrawable(TagWizardAdapter.this.mContext, csir.cmore.lib.R.drawable.no_image);
                                                                        icon = new ScaleDrawable(icon, 0, (float) size, (float) size).getDrawable();
                                                                    }
                                                                    icon.setBounds(0, 0, size, size);
                                                                    button.setCompoundDrawables(icon, null, null, null);
                                                                } catch (Exception e) {
                                                                    Log.e("", "Failed to load image");
                                                                    ThrowableExtension.printStackTrace(e);
                                                                }
                                                            }
                                                            // Closes the second dialog. The first was already
                                                            // dismissed after its own choice, so only the second
                                                            // list is open at this point.
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            lookupLookupDialog.create().show();
                                        } else {
                                            String flp = tagLookup.getPicUrl();
                                            if (flp == null) {
                                                TagHelper.downloadIconAsync(tagLookup, mContext);
                                            } else {
                                                try {
                                                    int size = 72;
                                                    Drawable icon;
                                                    if (flp.startsWith("file")) {
                                                        File imgFile = new File(flp.replaceFirst("file:///", "/"));
                                                        icon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                                                    } else {
                                                        icon = ContextCompat.getDrawable(TagWizardAdapter.this.mContext, csir.cmore.lib.R.drawable.no_image);
                                                        icon = new ScaleDrawable(icon, 0, (float) size, (float) size).getDrawable();
                                                    }
                                                    icon.setBounds(0, 0, size, size);
                                                    button.setCompoundDrawables(icon, null, null, null);
                                                } catch (Exception e) {
                                                    Log.e("", "Failed to load image with lookup lookup!");
                                                    ThrowableExtension.printStackTrace(e);
                                                }
                                            }
                                            // An entry without lookups of its own becomes the
                                            // value directly, and the clear control is shown if it
                                            // was hidden.
                                            button.setText(tagLookup.getValue());
                                            tagValue.setValue(tagLookup.getValue());
                                            if (clearView.getVisibility() == View.GONE)
                                                clearView.setVisibility(View.VISIBLE);
                                        }
                                        // The first dialog closes after any choice, including one
                                        // that opened the second list.
                                        dialog.dismiss();
                                    }
                                });
                        lookupDialog.create().show();
                    }
                });
            }
            // Clearing empties the value, hides the control and restores the field's name and its
            // own icon. The add icon is used when the field has no file image.
            clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tagValue.setValue("");
                    clearView.setVisibility(View.GONE);
                    button.setText(tagField.getName());

                    try {
                        int size = 72;
                        Drawable icon;
                        // The null check here covers fields without a picture URL, which still
                        // reach the fallback icon.
                        if (localPath != null && localPath.startsWith("file")) {
                            File imgFile = new File(localPath.replaceFirst("file:///", "/"));
                            icon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                        } else {
                            icon = ContextCompat.getDrawable(TagWizardAdapter.this.mContext, android.R.drawable.ic_menu_add);
                            icon = new ScaleDrawable(icon, 0, (float) size, (float) size).getDrawable();
                        }
                        icon.setBounds(0, 0, size, size);
                        button.setCompoundDrawables(icon, null, null, null);
                    } catch (Exception e) {
                        Log.e("", "Failed to load image");
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            });

            return tagValue;
        }
    }

    /**
     * Free text input with suggestions from the field's lookups. Any typed or chosen text becomes
     * the value.
     */
    public class DynamicLookupFieldViewHolder
            extends WizardViewHolder<TagField> {

        /**
         * Kept so the next bind can detach this watcher before reusing the view for another field.
         */
        private TextWatcher mTextWatcher;

        public DynamicLookupFieldViewHolder(View v) {
            super(v);

        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField, final TagValue incomingTagValue) {
            final List<TagFieldLookup> tagFieldLookups = tagField.getLookups(mContext);

            final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) mView.findViewById(R.id.tag_field_value);
            // Detaching first means the text set for the new field is not written into the
            // previous field's value.
            if (mTextWatcher != null)
                autoCompleteTextView.removeTextChangedListener(mTextWatcher);
            final TextView label = (TextView) mView.findViewById(R.id.prompt);
            label.setText(tagField.getName());

            final TagValue tagValue = incomingTagValue;
            // The second setText below replaces this one in every case and turns a null value into
            // empty text.
            if (!TextUtils.isEmpty(tagValue.getValue())) {
                autoCompleteTextView.setText(tagValue.getValue());
            }
            autoCompleteTextView.setText(tagValue.getValue() != null ? tagValue.getValue() : "");

            // Without lookups there is no adapter and no click listener, and the view is a plain
            // text field.
            if (tagFieldLookups.size() > 0) {
                String[] options = new String[tagFieldLookups.size()];
                int i = 0;
                for (TagFieldLookup tagFieldLookup : tagFieldLookups) {
                    options[i++] = tagFieldLookup.getValue();
                }
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>
                        (mContext, android.R.layout.simple_list_item_1, options);
                autoCompleteTextView.setAdapter(adapter);
                // showDropDown can fail while the view is not ready. The failure is turned into a
                // toast asking for another click.
                final Runnable showDropDown = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            autoCompleteTextView.showDropDown();
                        } catch (Exception ex) {
                            Toast.makeText(mContext, "Click again to load values...", Toast.LENGTH_SHORT).show();
                            ThrowableExtension.printStackTrace(ex);
                        }

                    }
                };
                autoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dropdown opens 500 ms after the click. The Handler is created on the
                        // clicking thread, and runOnUiThread then runs the show on the UI thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mContext.runOnUiThread(showDropDown);
                            }
                        }, 500);

                    }
                });
            }
            // Every text change, including picking a suggestion, is copied into the value.
            autoCompleteTextView.addTextChangedListener(mTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    tagValue.setValue(s.toString());
                }
            });
            return tagValue;
        }
    }

    /**
     * Integer input with plus and minus buttons that change the text, so the text watcher carries
     * each change into the value.
     */
    public class NumberFieldViewHolder
            extends WizardViewHolder<TagField> {

        private TextWatcher mTextWatcher;

        public NumberFieldViewHolder(View v) {
            super(v);

        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField, final TagValue incomingTagValue) {
            final TextView label = (TextView) mView.findViewById(R.id.prompt);
            label.setText(tagField.getName());

            final TagValue tagValue = incomingTagValue;
            final EditText text = (EditText) mView.findViewById(R.id.tag_field_value);
            View increment = mView.findViewById(R.id.increment_number);
            View decrement = mView.findViewById(R.id.decrement_number);

            // An empty field becomes "0" instead of being incremented. Otherwise the parsed number
            // goes up by one, so "-5" becomes "-4".
            increment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(text.getText())) {
                        int val = Integer.parseInt(text.getText().toString());
                        text.setText("" + ++val);
                    } else {
                        text.setText("0");
                    }
                }
            });
            // Decrement never goes below zero. "3" becomes "2", "0" stays "0", and a typed
            // negative number such as "-5" becomes "0".
            decrement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(text.getText())) {
                        int val = Integer.parseInt(text.getText().toString());
                        // The pre-decrement happens only when val is positive, so the result is at
                        // least 0.
                        text.setText("" + ((val > 0) ? --val : 0));
                    } else {
                        text.setText("0");
                    }
                }
            });
            text.requestFocusFromTouch();
            String hint = tagField.getHint() != null ? tagField.getHint() : "Enter field value";
            text.setHint(hint);
            // The previous bind's watcher is removed before the text is set, so the new text is
            // not written into another field's value.
            if (mTextWatcher != null)
                text.removeTextChangedListener(mTextWatcher);
            text.setText(tagValue.getValue() != null ? tagValue.getValue() : "");
            text.addTextChangedListener(mTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    tagValue.setValue(s.toString());
                }
            });

            // Setting the same non-empty text again now that the watcher is attached writes it
            // back into the value.
            if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                text.setText(tagValue.getValue());
            }
            return tagValue;
        }
    }

    /**
     * Same text flow as the string row: the hint falls back to "Enter field value" and each change
     * is copied into the value.
     */
    public class TextFieldViewHolder
            extends WizardViewHolder<TagField> {

        public TextFieldViewHolder(View v) {
            super(v);

        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField, final TagValue incomingTagValue) {
            final TextView label = (TextView) mView.findViewById(R.id.prompt);
            label.setText(tagField.getName());

            final TagValue tagValue = incomingTagValue;
            final EditText text = (EditText) mView.findViewById(R.id.tag_field_value);
            text.requestFocusFromTouch();
            String hint = tagField.getHint() != null ? tagField.getHint() : "Enter field value";
            text.setHint(hint);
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
                    tagValue.setValue(s.toString());
                }
            });

            if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                text.setText(tagValue.getValue());
            }
            return tagValue;
        }
    }

    /**
     * Used for both String and Text fields. It edits the value as free text and replaces its
     * watcher on each bind.
     */
    public class StringFieldViewHolder
            extends WizardViewHolder<TagField> {

        /**
         * Holds the watcher from the last bind so it can be detached when the view is rebound to
         * another field.
         */
        private TextWatcher mTextWatcher;

        public StringFieldViewHolder(View v) {
            super(v);

        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField, final TagValue incomingTagValue) {
            final TextView label = (TextView) mView.findViewById(R.id.prompt);
            label.setText(tagField.getName());

            final TagValue tagValue = incomingTagValue;
            final EditText text = (EditText) mView.findViewById(R.id.tag_field_value);
            text.requestFocusFromTouch();
            String hint = tagField.getHint() != null ? tagField.getHint() : "Enter field value";
            text.setHint(hint);
            // Detaching before setText keeps the new field's initial text from reaching the
            // previous field's value.
            if (mTextWatcher != null)
                text.removeTextChangedListener(mTextWatcher);
            text.setText(tagValue.getValue() != null ? tagValue.getValue() : "");
            text.addTextChangedListener(mTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    tagValue.setValue(s.toString());
                }
            });

            // With the watcher attached, setting the same non-empty text again stores it back into
            // the value.
            if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                text.setText(tagValue.getValue());
            }
            return tagValue;
        }
    }

    /**
     * Date and time row whose value is an ISO 8601 string. Date and time are picked in separate
     * dialogs, and each keeps the other part of the stored value.
     */
    public class DateTimeFieldViewHolder
            extends WizardViewHolder<TagField> {

        public DateTimeFieldViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField, final TagValue incomingTagValue) {
            final TextView label = (TextView) mView.findViewById(R.id.prompt);
            label.setText(tagField.getName());
            final View clearView = mView.findViewById(R.id.clear_value);
            final TextView dateView = (TextView) mView.findViewById(R.id.add_date);
            final TextView timeView = (TextView) mView.findViewById(R.id.add_time);
            final TagValue tagValue = incomingTagValue;


            // Null and empty values show the "yyyy-MM-dd" and "HH:mm" placeholders with the clear
            // control hidden.
            if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                //Set the corresponding value
                Calendar tmpTime;

                try {
                    // A value that fails to parse is displayed as the current moment, but the
                    // stored value itself is left unchanged.
                    tmpTime = ISO8601.toCalendar(tagValue.getValue());
                } catch (ParseException e) {
                    tmpTime = Calendar.getInstance();
                }
                // Calendar months start at 0, so 1 is added. Month and day are not zero padded:
                // month index 2, day 5 display as "3-5" after the year.
                String selDate = tmpTime.get(Calendar.YEAR) + "-" + (tmpTime.get(Calendar.MONTH) + 1) + "-" + tmpTime.get(Calendar.DAY_OF_MONTH);

                dateView.setText(selDate);
                timeView.setText(String.format("%02d", tmpTime.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", tmpTime.get(Calendar.MINUTE)));
                clearView.setVisibility(View.VISIBLE);
            } else {
                // The placeholders are display text only. The value stays null or empty until a
                // pick.
                dateView.setText("yyyy-MM-dd");
                timeView.setText("HH:mm");
            }

            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Today is the default start date for the picker. It is used when there is no
                    // value or the value does not parse.
                    final Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog.OnDateSetListener update = new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Picking a date keeps the time of the stored value. With no value, or
                            // one that does not parse, the time of day is the time of picking.
                            Calendar tmpTime = Calendar.getInstance();
                            // Only a non-empty value is parsed. A parse failure leaves tmpTime at
                            // the moment of picking.
                            if (!TextUtils.isEmpty(tagValue.getValue())) {
                                try {
                                    tmpTime = ISO8601.toCalendar(tagValue.getValue());
                                } catch (ParseException e) {
                                }
                            }
                            tmpTime.set(Calendar.YEAR, year);
                            tmpTime.set(Calendar.MONTH, monthOfYear);
                            tmpTime.set(Calendar.DATE, dayOfMonth);

                            String selDate = tmpTime.get(Calendar.YEAR) + "-" + (tmpTime.get(Calendar.MONTH) + 1) + "-" + tmpTime.get(Calendar.DAY_OF_MONTH);

                            tagValue.setValue(ISO8601.fromCalendar(tmpTime));
                            dateView.setText(selDate);
                            timeView.setText(String.format("%02d", tmpTime.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", tmpTime.get(Calendar.MINUTE)));

                            if (clearView.getVisibility() == View.GONE)
                                clearView.setVisibility(View.VISIBLE);
                        }
                    };

                    // An empty string is not null, so it goes to the parse branch. If it fails to
                    // parse, the exception branch falls back to today.
                    DatePickerDialog dialogFragment;
                    // The picker opens on the stored date when there is one. Otherwise, or when
                    // parsing fails, it opens on today.
                    if (tagValue.getValue() == null) {
                        dialogFragment = new DatePickerDialog(TagWizardAdapter.this.mContext, update, year, month, day);
                    } else {
                        try {
                            Calendar cal = ISO8601.toCalendar(tagValue.getValue());
                            dialogFragment = new DatePickerDialog(TagWizardAdapter.this.mContext, update, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

                        } catch (Exception ex) {
                            dialogFragment = new DatePickerDialog(TagWizardAdapter.this.mContext, update, year, month, day);
                            ThrowableExtension.printStackTrace(ex);
                        }
                    }
                    dialogFragment.show();
                }
            });

            timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Current hour and minute are the fallback start for the time picker.
                    final Calendar c = Calendar.getInstance();
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);

                    Calendar tmpTime;
                    TimePickerDialog.OnTimeSetListener updateTime = new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // A null value starts from the current date and time, and a value that
                            // fails to parse does the same. Only hour and minute are replaced, so
                            // the stored date is kept.
                            Calendar tmpTime;
                            if (tagValue.getValue() == null) {
                                tmpTime = Calendar.getInstance();
                            } else {
                                try {
                                    tmpTime = ISO8601.toCalendar(tagValue.getValue());

                                } catch (ParseException e) {
                                    tmpTime = Calendar.getInstance();
                                }
                            }
                            tmpTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            tmpTime.set(Calendar.MINUTE, minute);

                            String selDate = tmpTime.get(Calendar.YEAR) + "-" + (tmpTime.get(Calendar.MONTH) + 1) + "-" + tmpTime.get(Calendar.DAY_OF_MONTH);

                            tagValue.setValue(ISO8601.fromCalendar(tmpTime));
                            dateView.setText(selDate);
                            timeView.setText(String.format("%02d", tmpTime.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", tmpTime.get(Calendar.MINUTE)));
                            if (clearView.getVisibility() == View.GONE)
                                clearView.setVisibility(View.VISIBLE);
                        }
                    };

                    // Unlike the duration row, this picker follows the device's 12 or 24 hour
                    // setting.
                    TimePickerDialog dialogFragment;
                    if (tagValue.getValue() == null) {
                        dialogFragment = new TimePickerDialog(TagWizardAdapter.this.mContext, updateTime,
                                hour,
                                minute,
                                DateFormat.is24HourFormat(TagWizardAdapter.this.mContext));

                    } else {
                        try {
                            tmpTime = ISO8601.toCalendar(tagValue.getValue());
                            dialogFragment = new TimePickerDialog(TagWizardAdapter.this.mContext, updateTime,
                                    tmpTime.get(Calendar.HOUR_OF_DAY),
                                    tmpTime.get(Calendar.MINUTE),
                                    DateFormat.is24HourFormat(TagWizardAdapter.this.mContext));
                        } catch (Exception ex) {
                            dialogFragment = new TimePickerDialog(TagWizardAdapter.this.mContext, updateTime,
                                    hour,
                                    minute,
                                    DateFormat.is24HourFormat(TagWizardAdapter.this.mContext));

                            ThrowableExtension.printStackTrace(ex);
                        }
                    }

                    dialogFragment.show();
                }
            });

            // This finds the same clear_value view as clearView. Clearing stores an empty string
            // and restores both placeholders.
            mView.findViewById(R.id.clear_value).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tagValue.setValue("");
                    dateView.setText("yyyy-MM-dd");
                    timeView.setText("HH:mm");
                    clearView.setVisibility(View.GONE);
                }
            });
            return tagValue;
        }
    }

    /**
     * Date-only row. The stored value is still a full ISO 8601 string built from a Calendar.
     */
    public class DateFieldViewHolder
            extends WizardViewHolder<TagField> {

        public DateFieldViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField, final TagValue incomingTagValue) {
            final TextView label = (TextView) mView.findViewById(R.id.prompt);
            label.setText(tagField.getName());
            final TagValue tagValue = incomingTagValue;
            final View clearView = mView.findViewById(R.id.clear_value);
            final Button dateButton = ((Button) mView.findViewById(R.id.tag_field_value));

            // A value that fails to parse is displayed as today, the same as in the date and time
            // row.
            if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                Calendar date;
                try {
                    date = ISO8601.toCalendar(tagValue.getValue());
                } catch (ParseException e) {
                    date = Calendar.getInstance();
                }
                String selDate = date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH);
                dateButton.setText(selDate);
                clearView.setVisibility(View.VISIBLE);

            } else {
                dateButton.setText("yyyy-MM-dd");
            }

            dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog.OnDateSetListener update = new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The Calendar starts at the current moment, so the stored value
                            // carries the time of day at which the date was picked, not midnight.
                            Calendar date = Calendar.getInstance();
                            date.set(Calendar.YEAR, year);
                            date.set(Calendar.MONTH, monthOfYear);
                            date.set(Calendar.DATE, dayOfMonth);

                            String selDate = date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH);
                            tagValue.setValue(ISO8601.fromCalendar(date));
                            dateButton.setText(selDate);
                            if (clearView.getVisibility() == View.GONE)
                                clearView.setVisibility(View.VISIBLE);
                        }
                    };

                    DatePickerDialog dialogFragment;
                    if (tagValue.getValue() == null) {
                        dialogFragment = new DatePickerDialog(TagWizardAdapter.this.mContext, update, year, month, day);
                    } else {
                        try {

                            // The picker's start date is parsed with a fixed pattern.
                            // SimpleDateFormat reads from the start and ignores anything after the
                            // seconds, and it falls back to today if the prefix does not match.
                            Date dateChosen = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(tagValue.getValue());
                            Calendar cal = Calendar.getInstance();

                            cal.setTime(dateChosen);
                            dialogFragment = new DatePickerDialog(TagWizardAdapter.this.mContext, update, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

                        } catch (Exception ex) {
                            dialogFragment = new DatePickerDialog(TagWizardAdapter.this.mContext, update, year, month, day);
                            ThrowableExtension.printStackTrace(ex);
                        }
                    }

                    dialogFragment.show();
                }
            });


            // Clearing stores an empty string, shows the placeholder and hides the control.
            clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tagValue.setValue("");
                    dateButton.setText("yyyy-MM-dd");
                    clearView.setVisibility(View.GONE);
                }
            });
            return tagValue;
        }
    }

    /**
     * Switch row that stores "true" or "false" and can be cleared back to an empty value.
     */
    public class BooleanFieldViewHolder
            extends WizardViewHolder<TagField> {

        public BooleanFieldViewHolder(View v) {
            super(v);

        }

        @Override
        protected TagValue bingViewLogic(final TagField tagField, final TagValue incomingTagValue) {
            final TextView label = (TextView) mView.findViewById(R.id.prompt);
            label.setText(tagField.getName());
            final TagValue tagValue = incomingTagValue;
            final View clearView = mView.findViewById(R.id.clear_value);
            final Switch tagBool = (Switch) mView.findViewById(R.id.tag_field_value);
            String hint = tagField.getHint() != null ? tagField.getHint() : "Enter field value";
            tagBool.setText(hint);
            // The listener is removed before the state is set, so binding does not write a value
            // or show the clear control through a listener left by the previous bind.
            tagBool.setOnCheckedChangeListener(null);
            // Only the exact text "true" checks the switch. "false", "TRUE", an empty string and
            // null all leave it off.
            tagBool.setChecked(tagValue.getValue() != null ? (tagValue.getValue().equals("true") ? true : false) : false);
            // Any non-null value, including an empty string left by clearing, shows the clear
            // control.
            if (tagValue.getValue() != null)
                clearView.setVisibility(View.VISIBLE);
            tagBool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "Setting the BOOL value: " + isChecked);
                    tagValue.setValue(isChecked ? "true" : "false");
                    if (clearView.getVisibility() == View.GONE)
                        clearView.setVisibility(View.VISIBLE);
                }
            });

            // The state was already applied with no listener attached, and a switch only reports
            // real changes. This call therefore sends no callback.
            if (tagValue.getValue() != null && !tagValue.getValue().isEmpty()) {
                tagBool.setChecked(tagValue.getValue().equals("true") ? true : false);
            }

            clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the switch off can fire the listener, which stores "false" and shows
                    // the control. The empty value and the hidden control are set afterward so
                    // they win.
                    tagBool.setChecked(false);
                    tagValue.setValue("");
                    clearView.setVisibility(View.GONE);
                }
            });

            return tagValue;
        }
    }

    /**
     * Common base for every row holder. The adapter calls bindView, and each subclass wires its
     * widgets in bingViewLogic.
     */
    public abstract class WizardViewHolder<T extends BaseCmoreEntity> extends RecyclerView.ViewHolder {
        /**
         * This is the inflated row. Holders look up their widgets inside it on every bind, not
         * just once.
         */
        protected final View mView;

        public WizardViewHolder(final View view) {
            super(view);
            mView = view;
        }

        /**
         * Final, so every holder binds through the same entry point. It returns the value the
         * holder ended up using.
         */
        public final TagValue bindView(T mItem, final TagValue incomingTagValue) {
            return bingViewLogic(mItem, incomingTagValue);
        }

        /**
         * Implementations wire listeners that write into the TagValue object passed in. That
         * object is the one the adapter later saves.
         */
        protected abstract TagValue bingViewLogic(T item, final TagValue incomingTagValue);
    }
}
