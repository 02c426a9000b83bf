package csir.cmore.saw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.providers.CommentContract;

import java.io.Serializable;

/**
 * Shows the comments that carry a media item as cards, with a search box over their descriptions.
 * A pick ends PickerActivity with the Comment under COMMENT_CONTRACT.ITEM_NAME.
 */
public class CommentPickerFragment extends Fragment implements PickerActivity.PickerSelectionInterface {

    public static final CommentContract COMMENT_CONTRACT = new CommentContract();

    private static final String ARG_COLUMN_COUNT = "column-count";

    public static CommentPickerFragment newInstance(int columnCount) {
        CommentPickerFragment fragment = new CommentPickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final CommentRecyclerViewAdapter adapter = new CommentRecyclerViewAdapter(this);
        adapter.addComments(new CommentProcessor(getContext()).getAllCommentsWithMediaItem(null));

        EditText search = new EditText(getContext());
        search.setHint("Search");
        search.setSingleLine();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.filter(s.toString().toLowerCase());
            }
        });

        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new GridLayoutManager(getContext(), getArguments().getInt(ARG_COLUMN_COUNT)));
        list.setAdapter(adapter);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search);
        layout.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return layout;
    }

    @Override
    public Context getWorkingContext() {
        return getActivity();
    }

    @Override
    public void onItemSelection(Serializable item) {
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(COMMENT_CONTRACT.ITEM_NAME, item));
        getActivity().finish();
    }
}
