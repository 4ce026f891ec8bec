/*
 * EditText whose typeface is set once, at construction, to the app font that
 * CustomFontTextView.getCustomTypeface picks from fontFace or the field's current boldness.
 */
package com.peltetro.slid_android_app.custom_widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText drawn in one of the app's fonts, chosen as for CustomFontTextView.
 */
public class CustomFontEditText extends EditText {

	public CustomFontEditText(Context context) {
		super(context);
		init(null);
	}

	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// The layout editor's preview keeps the default typeface.
		if (!isInEditMode())
			setTypeface(CustomFontTextView.getCustomTypeface(getContext(), attrs, getTypeface()));
	}
}
