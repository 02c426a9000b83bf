/*
 * Feeds a pager its pages from a list of fragments, kept in the order they were added. Every add
 * notifies the pager. Because each item reports POSITION_NONE, the pager rebuilds its pages after
 * each change instead of keeping the old ones.
 */
package csir.cmore.sync;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ScreenPagerAdapter extends FragmentStatePagerAdapter
{

    private List<Fragment> mFragments = new ArrayList<Fragment>();

    public ScreenPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public ScreenPagerAdapter(FragmentManager fm, Fragment fragment) {
        super(fm);
        addFragment(fragment);
    }

    public ScreenPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        addFragments(fragments);
    }

    @Override
    public Fragment getItem(int position)
    {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Treating every page as gone on notifyDataSetChanged makes added fragments appear. The
        // cost is that all pages are recreated.
        return POSITION_NONE;
    }

    public void addFragment(Fragment frag)
    {
        mFragments.add(frag);
        notifyDataSetChanged();
    }

    public void addFragments(List<Fragment> fragments)
    {
        for(Fragment fragment : fragments)
        {
            mFragments.add(fragment);
        }
        // Notifies once after the whole batch rather than once per fragment.
        notifyDataSetChanged();
    }
}
