package csir.cmore.saw.wizard.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import csir.cmore.saw.wizard.OnFragmentInteractionListener;

/**
 * A page of the tag wizard. A subclass builds its root view once into mView (ViewPager detaches
 * and re-attaches pages, which calls onCreateView again); the host activity is the listener. The
 * page's one menu action moves to the next page, or saves the tag on the last page.
 */
public abstract class BaseWizardFragment extends Fragment {

    /**
     * Gives every page its own id, which PagerAdapter uses as the item id of the page.
     */
    private static int sPageCount = 0;

    protected View mView;
    protected OnFragmentInteractionListener mListener;

    private final int mViewId = sPageCount++;
    private boolean mForwardVisible = false;
    private boolean mSave = false;
    private MenuItem mMenuItem;

    /**
     * The page's answer; empty while nothing is picked or entered.
     */
    public abstract String getValue();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenuItem = menu.add(mSave ? "Save" : "Next");
        mMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mMenuItem.setVisible(mForwardVisible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every page adds an item without an id, and a page's menu may show beside the current
        // page's, so each page answers only its own item.
        if (item != mMenuItem)
            return super.onOptionsItemSelected(item);
        if (mSave)
            mListener.onUpload();
        else
            mListener.onPageForward();
        return true;
    }

    public void forwardVisibility(boolean visible) {
        mForwardVisible = visible;
        invalidateMenu();
    }

    public void pageMenuVisibility(boolean visible) {
        setMenuVisibility(visible);
    }

    public void changeSaveToForward() {
        mSave = false;
        invalidateMenu();
    }

    public void changeForwardToSave() {
        mSave = true;
        mForwardVisible = true;
        invalidateMenu();
    }

    public int getViewId() {
        return mViewId;
    }

    public CharSequence getTitle() {
        return getArguments().getString("Title");
    }

    public boolean hasArgument(String key) {
        return getArguments() != null && getArguments().containsKey(key);
    }

    private void invalidateMenu() {
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }
}
