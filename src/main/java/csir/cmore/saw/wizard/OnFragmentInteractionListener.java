/*
 * Callbacks that wizard fragments use to drive their host: page moves, hiding the keyboard,
 * upload, and inserting or removing pages. WizardActivity implements them on top of its
 * PagerAdapter.
 */
package csir.cmore.saw.wizard;

import csir.cmore.saw.wizard.fragment.BaseWizardFragment;

import java.util.List;

public interface OnFragmentInteractionListener {
    public void onPageForward();
    public void onPageBack();
    public void hideKeyboard();
    public int getCount();
    public void onUpload();
    public void onAddMoreFragments(List<BaseWizardFragment> fragments);
    public void onAddFragment(List<BaseWizardFragment> fragment);
    public void removeFragments(int offset);
    public int getLookupCount();
}
