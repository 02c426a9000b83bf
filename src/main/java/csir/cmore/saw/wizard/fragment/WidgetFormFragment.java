/*
 * Builds a scrollable form for a list of tags: each tag gets a coloured header row with a delete
 * button, followed by the field views that FormFragment.populateTagFieldForm inserts after it into
 * one LinearLayout. The tag list arrives as a serialized fragment argument from newInstance and is
 * laid out in onCreateView through addTags, which can also be called later to add more tags. The
 * per-tag field and value lists are kept in maps keyed by the tag, so the header, its field views
 * and its values can be found, read through getTagValues, or deleted together. A nested adapter
 * draws lookup choices with a title and an icon that is read from a local file or downloaded when
 * missing.
 */
package csir.cmore.saw.wizard.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.saw.TagHelper;
import csir.cmore.sync.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetFormFragment extends Fragment {
    private static final String TAG = "WidgetFormFragment";

    /**
     * Fields of each tag, filled by addTags and dropped when the tag is deleted.
     */
    private Map<Tag, List<TagField>> groupedTagFields = new HashMap<>();
    /**
     * Value list for each tag, handed to populateTagFieldForm and returned by getTagValues.
     */
    private Map<Tag, List<TagValue>> groupedTagValues = new HashMap<>();

    /**
     * Fields of every tag added so far, in the order they were added.
     */
    List<TagField> tagFields = new ArrayList<>();
    /**
     * Tags in display order; a tag's position here plus one is the number shown in its header.
     */
    List<Tag> mTags = new ArrayList<>();

    Tag mTag;

    /**
     * Container that holds every header and field view in one flat sequence; a view whose tag is a
     * Tag is a header, and the views after it belong to that header.
     */
    LinearLayout mList;
    ScrollView mScrollView;

    public WidgetFormFragment() {
    }

    public static final String ARG_TAG = "tagFields";

    /**
     * The list is stored in the arguments bundle, and onCreateView reads it back from there.
     */
    public static WidgetFormFragment newInstance(ArrayList<Tag> tagList) {
        WidgetFormFragment fragment = new WidgetFormFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TAG, tagList);
        fragment.setArguments(args);
        return fragment;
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable(ARG_TAG, mTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = null;

        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_form, container, false);
            mList = (LinearLayout) mView.findViewById(R.id.dynamic_fragments);
            mScrollView = (ScrollView) mView.findViewById(R.id.ffScrollView);
            addTags((ArrayList<Tag>) getArguments().getSerializable(ARG_TAG), null);
        }

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return mView;
    }

    /**
     * Returns the display value of each lookup, keeping the input order.
     */
    private ArrayList<String> getNames(List<TagFieldLookup> tagFieldLookups) {
        ArrayList<String> tagFieldLookupsNames = new ArrayList<>();
        for(TagFieldLookup tagFieldLookup : tagFieldLookups) {
            tagFieldLookupsNames.add(tagFieldLookup.getValue());
        }
        return tagFieldLookupsNames;
    }

    /**
     * When messageId is given, it is stamped on every value of the tag before the list is
     * returned.
     */
    public List<TagValue> getTagValues(Tag tag, Long messageId) {
        if (messageId != null) {
            for (TagValue tagValue : groupedTagValues.get(tag)) {
                tagValue.setMessageTagId(messageId);
            }
        }
        return groupedTagValues.get(tag);
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public void addTag(Tag tag, List<TagValue> preTagValues) {
        if (tag != null) {
            addTags(Arrays.asList(tag), preTagValues);
        }
    }

    /**
     * Runs in two passes: first it records each tag and its fields, then it builds the header and
     * field views. The insertion index restarts at 0 on every call, so tags added later are placed
     * above the views already in the list.
     */
    public void addTags(List<Tag> tags, List<TagValue> preTagValues) {
        int tagNum = 0;

        for (Tag tag : tags) {
            // A tag already in mTags is not listed twice, but its fields are still appended below.
            if (!mTags.contains(tag)) {
                mTags.add(tag);
            }

            if (!groupedTagFields.containsKey(tag)) {
                groupedTagFields.put(tag, new ArrayList<TagField>());
            }
            groupedTagFields.get(tag).addAll(tag.getTagFields(getContext()));
            tagFields.addAll(tag.getTagFields(getContext()));
        }

        View requestFocus = null;

        for (final Tag tag : tags) {
            View header = LayoutInflater.from(getContext()).inflate(R.layout.item_tag, mList, false);
            header.setTag(tag);
            header.setBackgroundColor(Color.parseColor("#1b7e5a"));

            ImageButton deleteButton = (ImageButton) header.findViewById(R.id.tButton);
            TextView nameTextView = (TextView) header.findViewById(R.id.tName);

            // The number comes from mTags, so it is the tag's position among all tags, not just
            // this batch; for example, the third tag is shown as "3-Name".
            nameTextView.setText((mTags.indexOf(tag) + 1) + "-" + tag.getName());
            nameTextView.setTextColor(Color.WHITE);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    // set title
                    alertDialogBuilder.setTitle("Delete Tag");
                    alertDialogBuilder.setMessage("Are you sure you want to delete this tag?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    removeViewsWithTag(tag);
                                    // The views go first while the tag is still the key used to
                                    // find its header.
                                    mTags.remove(tag);
                                    groupedTagFields.remove(tag);
                                    groupedTagValues.remove(tag);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

            // Only a header added to an empty list, the first one shown, loses its delete button.
            if (mList.getChildCount() == 0) {
                deleteButton.setVisibility(View.GONE);
            }

            mList.addView(header, tagNum++);
            // The first header of the batch is kept so that focus can move to it at the end.
            if (requestFocus == null) requestFocus = header;

            if (!groupedTagValues.containsKey(tag)) {
                groupedTagValues.put(tag, new ArrayList<TagValue>());
            }

            // The next tag goes after the field views that this one added.
            int views = mList.getChildCount();
            FormFragment.populateTagFieldForm(getActivity(), LayoutInflater.from(getContext()), mList, groupedTagFields.get(tag), groupedTagValues.get(tag), null, tagNum, preTagValues);
            // Example: a header goes in at index 0 and tagNum becomes 1; populateTagFieldForm adds
            // 3 field views, the child count rises by 3, tagNum becomes 4, and the next header
            // goes in at index 4.
            tagNum += mList.getChildCount() - views;
        }

        // Both scroll calls take the view back to the top, where the new headers are.
        mScrollView.fullScroll(ScrollView.FOCUS_UP);
        mScrollView.smoothScrollTo(0, 0);
        mList.scrollTo(0, 0);

        // Focus lands on a header rather than an input field; this works together with the hidden
        // soft keyboard set in onCreateView.
        requestFocus.setFocusable(true);
        requestFocus.setFocusableInTouchMode(true);

        requestFocus.requestFocus();

    }

    /**
     * Removes the header whose tag matches and then every view after it that has no tag or the
     * same tag. It stops at the next header, which has a different non-null tag.
     */
    public void removeViewsWithTag(Tag tag) {
        // first check the immediate child tag
        for (int i = 0; i < mList.getChildCount(); i++) {
            View view = mList.getChildAt(i);
            if (tag.equals(view.getTag())) {
                mList.removeView(view);

                // remove the children views which have no tags
                while (i < mList.getChildCount()) {
                    view = mList.getChildAt(i);
                    if (view.getTag() != null && !tag.equals(view.getTag())) {
                        break;
                    } else {
                        mList.removeView(view);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are handled by the shared FormFragment routine, passing the activity instead of
        // this fragment.
        FormFragment.processActivityResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * Draws lookup choices as rows with a title and an icon, reusing a recycled row when one is
     * given.
     */
    public class TaglookupsAdapter extends ArrayAdapter<TagFieldLookup> {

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

            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            TextView text;
            ImageView icon;

            // The casts fail if the layout's views are not of these types; the error is rethrown
            // as an IllegalStateException.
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

            String filePath = item.getPicUrl();
            if(filePath == null) {
                // With no picture path yet, the icon is fetched in the background and the row
                // shows no image for now.
                icon.setImageDrawable(null);
                TagHelper.downloadIconAsync(item, getActivity());
            } else {
                try {
                    if (filePath.startsWith("file")) {
                        File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                        Bitmap image = BitmapHelper.readBitmap(Uri.fromFile(imgFile), 140);
                        icon.setImageBitmap(image);
                    } else {
                        icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), csir.cmore.lib.R.drawable.no_image));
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
