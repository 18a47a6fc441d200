/*
 * A span that lays out and draws its text in one typeface, loaded once in the constructor through
 * TypefaceManager from a font file in the assets.
 */
package com.renvolia.swissbase.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.renvolia.framework.view.TypefaceManager;

/**
 * Sets text in a typeface from the assets, by file name.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private final Typeface typeface;

	public TypefaceSpan(Context context, String fontFile) {
		typeface = TypefaceManager.getTypeface(context, fontFile);
	}

	/**
	 * Setting the typeface for measuring as well as for drawing keeps the laid-out widths matching
	 * the drawn glyphs.
	 */
	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(typeface);
	}
}
