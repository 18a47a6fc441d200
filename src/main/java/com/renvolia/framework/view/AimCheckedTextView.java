package com.renvolia.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A CheckedTextView in the typeface that its layout names by file name (typefaceFile).
 */
public class AimCheckedTextView extends CheckedTextView {

    public AimCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceManager.apply(this, attrs);
    }
}
