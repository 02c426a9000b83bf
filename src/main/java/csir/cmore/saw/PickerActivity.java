package csir.cmore.saw;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import csir.cmore.sync.R;

import java.io.Serializable;

/**
 * Shows one picker fragment chosen by ARG_PICKER_TYPE. An intent without a known type closes the
 * activity at once.
 */
public class PickerActivity extends FragmentActivity {

    public static final String ARG_PICKER_TYPE = "pickerType";
    public static final int RESOURCE_TYPE = 1,
            COMMENT_TYPE = 2;

    Fragment pickerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tagfield_picker);

        // -1 is the default when the extra is absent, and it matches neither type.
        if (getIntent().getIntExtra(ARG_PICKER_TYPE, -1) == RESOURCE_TYPE) {
            // The 1 passed here is the grid's column count. serverAcceptedTagID defaults to 0 when
            // not supplied.
            pickerFragment = ResourcePickerFragment.newInstance(1, getIntent().getLongExtra("serverAcceptedTagID", 0));
        } else if (getIntent().getIntExtra(ARG_PICKER_TYPE, -1) == COMMENT_TYPE) {
            pickerFragment = CommentPickerFragment.newInstance(COMMENT_TYPE);
        } else {
            Toast.makeText(this, "Nothing to pick here...", Toast.LENGTH_SHORT).show();
            finish();
            // Returning here keeps the fragment transaction below from running with a null
            // fragment.
            return;
        }
        getSupportFragmentManager().beginTransaction().add(R.id.frameResourceLayout, pickerFragment).commit();
    }

    public interface PickerSelectionInterface {
        /**
         * Provide a means of accessing the activity's {@link Context}
         *
         * @return The working {@link Context} in which the {@link Fragment} exists
         */
        Context getWorkingContext();

        /**
         * Return the selected {@link Serializable} to the parent
         *
         * @param item The selected item to return to the parent {@link Fragment} or {@link android.app.Activity}
         */
        void onItemSelection(Serializable item);
    }
}
