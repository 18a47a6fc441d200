package com.renvolia.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the typeface that its layout names by file name (typefaceFile).
 */
public class AimTextView extends TextView {

    public AimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceManager.apply(this, attrs);
    }
}
