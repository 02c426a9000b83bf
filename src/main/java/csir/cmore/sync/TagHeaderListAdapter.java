/*
 * Shows tags from the tag content provider in a sectioned list, one section per tag domain, with a
 * checkmark beside each tag and each domain header. swapCursor reads the cursor into two
 * structures. keys holds the domains in the order they first appear, and sectionedEvents maps each
 * domain id to its tags. The section callbacks resolve a section through keys and its rows through
 * the map. Checking or unchecking a row or header writes to AccountHelper's tag notification list
 * and updates the in-memory selectedTags copy, so the two stay in step.
 */
package csir.cmore.sync;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.providers.TagContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagHeaderListAdapter extends SectionAdapter {

    /**
     * Maps a domain id to its tags; numberOfSections is the number of keys in this map.
     */
    public Map<Long, List<Tag>> sectionedEvents = new HashMap<Long, List<Tag>>();
    /**
     * Index i is section i; getSectionHeaderItem and every row lookup go through this list.
     */
    public List<TagDomain> keys = new ArrayList<TagDomain>();
    private Context mContext;
    private HeaderListView listView;
    private String title;
    private ListView actualList = null;
    private AccountHelper mAccountHelper;


    /**
     * Server ids of tags the user is notified about, held as strings. Loaded once in the
     * constructor and then changed alongside AccountHelper.
     */
    List<String> selectedTags;

    public TagHeaderListAdapter(Context context, String title, HeaderListView listView) {
        mContext = context;
        this.title = title;
        this.listView = listView;
        mAccountHelper = new AccountHelper(context);
        selectedTags = mAccountHelper.getTagNotificationList();
        // The whole cursor is read into Tag objects by swapCursor, so it can be closed right after
        // that call.
        Cursor tags = mContext.getContentResolver().query(new TagContract().CONTENT_URI,
                null, null, null, null);
        try {
            swapCursor(tags);
        } finally {
            if (tags != null) tags.close();
        }
    }

    public void setActualList(ListView listView) {
        actualList = listView;
    }

    @Override
    public int numberOfSections() {
        return sectionedEvents.keySet().size();
    }

    @Override
    public int numberOfRows(int section) {
        // A section outside 0 to numberOfSections()-1 has no rows.
        if ((section < 0) || (section >= numberOfSections())) return 0;
        return sectionedEvents.get(((TagDomain) this.getSectionHeaderItem(section)).getId()).size();
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        return true;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    android.R.layout.simple_list_item_checked, null);
        }
        final Tag tag = (Tag) getRowItem(section, row);
        ((TextView) convertView).setText(tag.getName());
        final CheckedTextView check = (CheckedTextView) convertView;
        // Server ids are compared as strings, the same form that AccountHelper and selectedTags
        // store.
        check.setChecked(selectedTags.contains(tag.getServerId() + ""));

        // A recycled view gets a new listener on each bind, so the click always acts on the tag
        // for the current row.
        check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The state read here is from before the click: an unchecked row is added to the
                // notification list and a checked one is removed, then the mark is flipped.
                if (!check.isChecked()) {
                    mAccountHelper.addTagNotification(tag.getServerId().toString());
                    selectedTags.add(tag.getServerId().toString());
                } else {
                    mAccountHelper.removeTagNotification(tag.getServerId().toString());
                    selectedTags.remove(tag.getServerId().toString());
                }
                check.setChecked(!check.isChecked());
            }
        });

        return convertView;
    }

    @Override
    public Object getRowItem(int section, int row) {
        return sectionedEvents.get(((TagDomain) this.getSectionHeaderItem(section)).getId()).get(row);
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 2;
    }

    @Override
    public int getSectionHeaderItemViewType(int section) {
        // Alternates between the two header view types declared above: section 3 gives type 1 and
        // section 4 gives type 0.
        return section % 2;
    }

    @Override
    public Object getSectionHeaderItem(int section) {
        return keys.get(section);
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    android.R.layout.simple_list_item_checked, null);
        }
        final TagDomain tagDomain = (TagDomain) this.getSectionHeaderItem(section);
        ((TextView) convertView).setText(tagDomain.getName());
        ((TextView) convertView).setTextColor(Color.BLACK);
        convertView.setBackgroundColor(mContext.getResources().getColor(
                android.R.color.background_light));
        final CheckedTextView check = (CheckedTextView) convertView;
        // The header shows a checkmark when at least one tag in its domain is selected.
        boolean isChecked = false;
        for(Tag tag : sectionedEvents.get(tagDomain.getId())){
            if (selectedTags.contains(tag.getServerId() + "")){
                isChecked = true;
                break;
            }
        }
        check.setChecked(isChecked);
        check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An unchecked header selects every tag in its domain, skipping tags already
                // selected so none is added twice. A checked header deselects every selected tag
                // in the domain.
                if(!check.isChecked()) {
                   for(Tag tag : sectionedEvents.get(tagDomain.getId())) {
                       if(!selectedTags.contains(tag.getServerId().toString())) {
                            mAccountHelper.addTagNotification(tag.getServerId().toString());
                            selectedTags.add(tag.getServerId().toString());
                        }
                   }
                } else {
                    for(Tag tag : sectionedEvents.get(tagDomain.getId())){
                        if(selectedTags.contains(tag.getServerId().toString())) {
                            mAccountHelper.removeTagNotification(tag.getServerId().toString());
                            selectedTags.remove(tag.getServerId().toString());
                        }
                    }
                }
                check.setChecked(!check.isChecked());
                // Redraws the rows so their checkmarks match the header change.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }


    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
        super.onRowItemClick(parent, view, section, row, id);
    }

    public void swapCursor(Cursor cursor) {

        sectionedEvents.clear();
        // Fresh collections are built, so data from an earlier cursor does not carry over.
        sectionedEvents = new HashMap<Long, List<Tag>>();
        keys = new ArrayList<TagDomain>();

        while (cursor != null && cursor.moveToNext()) {

            Tag tag = new Tag();
            tag.loadEntity(cursor);

            Long domId = tag.getTagDomainId();
            // Tags with no domain id, or an id below 1, are left out of every section.
            if (domId == null || domId < 1) continue;

            TagDomain key = TagDomain.findById(mContext, domId);
            // The first tag seen for a domain adds that domain to keys and creates its list. With
            // domain ids 4, 2, 4 in that order, the sections are 4 then 2, and section 0 holds two
            // tags.
            if (!sectionedEvents.containsKey(domId)) {
                keys.add(key);
                sectionedEvents.put(key.getId(), new ArrayList<Tag>());
            }
            sectionedEvents.get(domId).add(tag);

        }

        notifyDataSetChanged();
    }
}
