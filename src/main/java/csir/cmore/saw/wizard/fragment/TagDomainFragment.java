package csir.cmore.saw.wizard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.process.TagDomainProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * First page of the tag wizard: the tag domains that have tags to offer. Picking one puts that
 * domain's TagFragment after this page and moves onto it.
 */
public class TagDomainFragment extends BaseWizardFragment {

    private TagDomain mPicked;

    public static TagDomainFragment newInstance(String title) {
        TagDomainFragment fragment = new TagDomainFragment();
        Bundle args = new Bundle();
        args.putString("Title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            final List<TagDomain> domains = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (TagDomain domain : new TagDomainProcessor(getContext()).getAll()) {
                if (!domain.getTags(getContext()).isEmpty()) {
                    domains.add(domain);
                    names.add(domain.getName());
                }
            }
            ListView list = new ListView(getContext());
            list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mPicked = domains.get(position);
                    List<BaseWizardFragment> pages = new ArrayList<>();
                    pages.add(TagFragment.newInstance(mPicked.getName(), mPicked));
                    mListener.onAddFragment(pages);
                }
            });
            mView = list;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getValue() {
        return mPicked == null ? "" : mPicked.getName();
    }
}
