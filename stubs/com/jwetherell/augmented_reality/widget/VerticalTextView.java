package com.jwetherell.augmented_reality.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for the augmented-reality library's VerticalTextView, which no registry serves: the
 * text is shown as a plain TextView shows it, not turned on its side.
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(Context context) {
        super(context);
    }
}
