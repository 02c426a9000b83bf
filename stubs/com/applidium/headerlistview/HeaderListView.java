package com.applidium.headerlistview;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Stand-in for the HeaderListView library's view, which no registry serves: a frame holding one
 * ListView that shows a SectionAdapter, whose rows take their own clicks.
 */
public class HeaderListView extends FrameLayout {

    private final ListView mListView;

    public HeaderListView(Context context) {
        super(context);
        mListView = new ListView(context);
        addView(mListView);
    }

    public void setAdapter(SectionAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public ListView getListView() {
        return mListView;
    }
}
