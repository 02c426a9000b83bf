/*
 * Holds the ordered list of wizard pages behind a ViewPager, starting with one tag-domain page.
 * Pages are appended, inserted at a position or removed by range, and each change calls
 * notifyDataSetChanged. countLookupDepth measures the run of tag-field lookup pages from a given
 * position. getFragments returns a copy, so callers can edit it without changing the pager.
 */
package csir.cmore.saw.wizard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import csir.cmore.saw.wizard.fragment.BaseWizardFragment;
import csir.cmore.saw.wizard.fragment.TagDomainFragment;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {

    public static final String ARG_TAG_FIELD_LOOKUP = "TagFieldLookup";

    private List<BaseWizardFragment> mFragments = new ArrayList<>();

    public PagerAdapter(FragmentManager fm) {
        super(fm);
        BaseWizardFragment fragment = TagDomainFragment.newInstance("Tag Domain");
        addFragment(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter builds each fragment's tag from this id, so distinct pages need
        // distinct view ids.
        return mFragments.get(position).getViewId();
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // A page is kept only while its index equals its view id. Any other page, including a
        // removed one whose index is -1, gets POSITION_NONE, so the pager rebuilds it.
        return mFragments.indexOf(object) == ((BaseWizardFragment)object).getViewId()? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragments.get(position).getTitle();
    }

    public void addFragment(BaseWizardFragment frag){
        mFragments.add(frag);
        notifyDataSetChanged();
    }

    public void addFragments(List<BaseWizardFragment> fragments){
        for(BaseWizardFragment fragment: fragments){
            mFragments.add(fragment);
            notifyDataSetChanged();
        }
    }

    public void addFragments(List<BaseWizardFragment> fragments, int position){
        for (BaseWizardFragment fragment : fragments) {
            mFragments.add(position++, fragment);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes indices from end down to start + 1 and keeps start itself; end must be below the
     * size. For example, start 1 and end 3 on [a,b,c,d] leave [a,b] and return [c,d].
     */
    public List<BaseWizardFragment> removePages(int start, int end){
        List<BaseWizardFragment> fragments = new ArrayList<>();
        for(int i = end; i > start ;i--) {
            BaseWizardFragment fragment = mFragments.remove(i);
            fragments.add(fragment);
        }
        notifyDataSetChanged();
        //reverse the order of the removed pages.
        List<BaseWizardFragment> ordered = new ArrayList<>();
        for(int i = fragments.size() - 1; i >= 0; i--){
            ordered.add(fragments.get(i));
        }
        return ordered;
    }

    /**
     * For example, if pages 2 and 3 carry the lookup argument and page 4 does not, position 2
     * gives 2. The run stops at the first page without the argument.
     */
    public int countLookupDepth(int position){
        int count = 0;
        for(int i = position; i < mFragments.size(); i++){
            if(mFragments.get(i).hasArgument(ARG_TAG_FIELD_LOOKUP))
                count++;
            else
                break;
        }
        return count;
    }

    public List<BaseWizardFragment> getFragments(){
        return new ArrayList<>(mFragments);
    }
}
