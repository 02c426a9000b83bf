package csir.cmore.saw.wizard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;

import java.util.ArrayList;
import java.util.List;

/**
 * Second page of the tag wizard: the tags of one domain. Picking one remembers its local id for
 * WizardActivity.onUpload and puts the tag's FormFragment after this page.
 */
public class TagFragment extends BaseWizardFragment {

    private static final String ARG_TAG_DOMAIN = "tagDomain";

    private Long mTagId;

    public static TagFragment newInstance(String title, TagDomain tagDomain) {
        TagFragment fragment = new TagFragment();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putSerializable(ARG_TAG_DOMAIN, tagDomain);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            TagDomain tagDomain = (TagDomain) getArguments().getSerializable(ARG_TAG_DOMAIN);
            final List<Tag> tags = tagDomain.getTags(getContext());
            List<String> names = new ArrayList<>();
            for (Tag tag : tags)
                names.add(tag.getName());
            ListView list = new ListView(getContext());
            list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Tag tag = tags.get(position);
                    mTagId = tag.getId();
                    List<BaseWizardFragment> pages = new ArrayList<>();
                    pages.add(FormFragment.newInstance(tag.getName(), tag));
                    mListener.onAddFragment(pages);
                }
            });
            mView = list;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public Long getTagId() {
        return mTagId;
    }

    @Override
    public String getValue() {
        return mTagId == null ? "" : mTagId.toString();
    }
}
