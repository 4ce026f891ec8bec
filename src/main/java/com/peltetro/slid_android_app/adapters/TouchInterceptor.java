package com.peltetro.slid_android_app.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of a contact's fields under the card slides.
 */
public class TouchInterceptor extends ListView {

	public TouchInterceptor(Context context) {
		super(context);
	}

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchInterceptor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
