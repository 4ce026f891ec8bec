package com.peltetro.slid_android_app.custom_widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peltetro.slid_android_app.R;

/**
 * TextView drawn in one of the app's fonts, chosen by the layout attribute fontFace (light, medium
 * or bold); without it, bold text takes the bold face and other text the light one.
 */
public class CustomFontTextView extends TextView {

	public CustomFontTextView(Context context) {
		super(context);
		init(null);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		if (!isInEditMode())
			setTypeface(getCustomTypeface(getContext(), attrs, getTypeface()));
	}

	/**
	 * The app font that the layout attributes ask for, given the typeface the view has from its
	 * style.
	 */
	static Typeface getCustomTypeface(Context context, AttributeSet attrs, Typeface current) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
		int face = a.getInt(R.styleable.CustomFont_fontFace, current != null && current.isBold() ? 2 : 0);
		a.recycle();
		switch (face) {
		case 1:
			return AktivGroteskStdMdTypeface.getInstance(context);
		case 2:
			return AktivGroteskStdBdTypeface.getInstance(context);
		default:
			return AktivGroteskStdLtTypeface.getInstance(context);
		}
	}
}
