/*
 * Hosts the tag wizard: a ViewPager over PagerAdapter pages, with this activity as the listener
 * that fragments call to move, add or remove pages. The incident's local id arrives in the
 * "incidentId" extra. Page-selection callbacks switch each fragment's forward control between
 * forward and save, depending on whether the page is last. On upload it inserts a message-tag row
 * for the tag chosen on page 1, saves the edited field values from the page after it, and finishes
 * with RESULT_OK.
 */
package csir.cmore.saw.wizard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.saw.wizard.fragment.BaseWizardFragment;
import csir.cmore.saw.wizard.fragment.FormFragment;
import csir.cmore.saw.wizard.fragment.TagFragment;
import csir.cmore.sync.R;

import java.util.ArrayList;
import java.util.List;

public class WizardActivity extends FragmentActivity implements OnFragmentInteractionListener {

    private static final String TAG = "WizardActivity";
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private Long mLocalId;
    private Menu mMenu;
    private MenuItem mForward;

    private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);

        final Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            // If there are no extras at all, mLocalId stays null, and onUpload then stores null as
            // messageId.
            mLocalId = arguments.getLong("incidentId");
        }
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());


        mPager.setAdapter(mPagerAdapter);
        // ViewPager raises values below 1 to its default of 1, so the neighbouring pages are still
        // created.
        mPager.setOffscreenPageLimit(0);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The first case wins even though page 1 is then last: its forward control is
                // hidden and page 0's menu is shown. Other pages before the last show forward, and
                // the last page turns forward into save.
                if(mPagerAdapter.getCount() == 2 && position == 1){
                    mPagerAdapter.getFragments().get(position).forwardVisibility(false);
                    mPagerAdapter.getFragments().get(0).pageMenuVisibility(true);
                }else if(position < mPagerAdapter.getCount() - 1){
                    mPagerAdapter.getFragments().get(position).forwardVisibility(true);
                    mPagerAdapter.getFragments().get(position).changeSaveToForward();
                }
                else if(position >= mPagerAdapter.getCount() - 1){
                    mPagerAdapter.getFragments().get(position).changeForwardToSave();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        getActionBar().setTitle("Cmore Tag Wizard");
    }

    private void hideMenuItem(MenuItem menuItem) {
        menuItem.setVisible(false);
    }

    private void showMenuItem(MenuItem menuItem) {
        menuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // On page 0 this finishes and still calls onPageBack. ViewPager clamps the resulting -1 to
        // 0.
        if (mPager.getCurrentItem() == 0)
            finish();
        onPageBack();
    }

    @Override
    public void onAddFragment(List<BaseWizardFragment> fragments) {
        //clear all the tags from this level
        mPagerAdapter.removePages(mPager.getCurrentItem(), mPagerAdapter.getCount() - 1);
        mPagerAdapter.addFragments(fragments);
        onPageForward();
    }

    @Override
    public void removeFragments(int length) {
        // Removes the length pages that follow the current one. If the current page is then last,
        // its forward control becomes save.
        mPagerAdapter.removePages(mPager.getCurrentItem(),mPager.getCurrentItem() + length);
        if(mPager.getCurrentItem() == mPagerAdapter.getCount() - 1){
            ((BaseWizardFragment) mPagerAdapter.getItem(mPager.getCurrentItem())).changeForwardToSave();
        }
    }

    @Override
    public int getLookupCount() {
        // Counts only the lookup pages that directly follow the current page.
        return mPagerAdapter.countLookupDepth(mPager.getCurrentItem() + 1);
    }

    @Override
    public void onAddMoreFragments(List<BaseWizardFragment> fragments) {
        //clear all the tags from this level
        List<BaseWizardFragment> screens = new ArrayList<>();
        // The pages cut from after the current one are re-appended behind the new pages, in their
        // original order. For example, [a,b,c,d] at b with new [x] gives [a,b,x,c,d], with the
        // pager on x.
        screens.addAll(mPagerAdapter.removePages(mPager.getCurrentItem(), mPagerAdapter.getCount() - 1));

        mPagerAdapter.addFragments(fragments);
        onPageForward();

        mPagerAdapter.addFragments(screens);
    }

    @Override
    public void onPageForward() {
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
    }

    @Override
    public void onPageBack() {

        mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
    }

    @Override
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public int getCount() {
        return mPagerAdapter.getCount();
    }

    @Override
    public void onUpload() {
        // Page 1 must be a TagFragment and page 2 a FormFragment; otherwise the casts throw.
        // Removing entries from this copy does not touch the pager.
        List<BaseWizardFragment> screens = mPagerAdapter.getFragments() ;

        ContentValues values = new ContentValues();
        values.put("tagId", ((TagFragment)screens.get(1)).getTagId());
        values.put("messageId", mLocalId);
        values.put("syncStatus", "upload");

        Uri newMessageTagUri = this.getContentResolver().insert(MESSAGE_TAG_CONTRACT.CONTENT_URI, values);
        // The new row's id is the last segment of the inserted URI, and it links each tag value to
        // this message tag.
        Long messageTagId = Long.parseLong(newMessageTagUri.getLastPathSegment());

        screens.remove(0);
        screens.remove(0);

        saveTagValues(this.getContentResolver(), ((FormFragment) screens.get(0)).getTagValues(messageTagId));
        Toast.makeText(this, "Tag added to the event", Toast.LENGTH_SHORT).show();

        this.setResult(RESULT_OK);
        finish();
    }

    /**
     * Only edited values are saved. An id that is null or 0 means insert, and its new id is
     * collected; any other id means update. The result therefore holds ids of inserted rows only,
     * in input order.
     */
    public static List<Long> saveTagValues(ContentResolver resolver, List<TagValue> values){
        List<Long> ids = new ArrayList<>();
        for(TagValue tagValue : values){
            if(tagValue.isEdited()){
                if(tagValue.getId() == null || tagValue.getId().equals(0l)){
                    ids.add(insertTagValue(resolver, tagValue));
                }else {
                    updateTagValue(resolver, tagValue);
                }
            }
        }
        return ids;
    }

    /**
     * New values are marked "upload" so that synchronisation picks them up.
     */
    private static Long insertTagValue(ContentResolver resolver,  TagValue tagValue){
        ContentValues values = new ContentValues();
        values.put("messageTagId", tagValue.getMessageTagId());
        values.put("value", tagValue.getValue());
        values.put("tagFieldId", tagValue.getTagFieldId());
        values.put("syncStatus","upload");
        Uri tagValueUri = resolver.insert(TAG_VALUE_CONTRACT.CONTENT_URI,values);
        return Long.parseLong(tagValueUri.getLastPathSegment());
    }
    private static void updateTagValue(ContentResolver resolver, TagValue tagValue){
        ContentValues values = tagValue.getContentValues();
        // An edited value that is now empty is marked "delete"; any other edit is marked "change",
        // except that a value not yet uploaded stays "upload".
        values.put("syncStatus",(TextUtils.isEmpty(tagValue.getValue()) ? "delete"
                : "upload".equals(tagValue.getSyncStatus()) ? "upload" : "change"));
        // Updates the single row whose _id matches the value's id.
        resolver.update(TAG_VALUE_CONTRACT.CONTENT_URI,values, "_id = ?",
                new String[]{tagValue.getId().toString()});
    }

    /**
     * Moves the pager to the first page whose value is empty and returns false there. Returns true
     * when no page is empty.
     */
    private boolean completedDataFields() {
        List<BaseWizardFragment> screens = mPagerAdapter.getFragments();
        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i).getValue().isEmpty()) {
                mPager.setCurrentItem(i, true);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked here; each fragment the support manager holds receives
        // the result and decides whether it applies.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
