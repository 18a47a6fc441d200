package com.renvolia.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renvolia.framework.R;

import java.util.HashMap;

/**
 * Typefaces from the app's assets, loaded once each and looked up by file name.
 */
public class TypefaceManager {

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public static void addTypeface(Context context, String fileName) {
        typefaces.put(fileName, Typeface.createFromAsset(context.getAssets(), fileName));
    }

    public static Typeface getTypeface(Context context, String fileName) {
        if (!typefaces.containsKey(fileName)) addTypeface(context, fileName);
        return typefaces.get(fileName);
    }

    /**
     * Gives the view the typeface that its layout names in typefaceFile.
     */
    static void apply(TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.AimTextView);
        String fileName = a.getString(R.styleable.AimTextView_typefaceFile);
        a.recycle();
        if (fileName != null) view.setTypeface(getTypeface(view.getContext(), fileName));
    }
}
