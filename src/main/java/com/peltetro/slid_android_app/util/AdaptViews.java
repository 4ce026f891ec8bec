package com.peltetro.slid_android_app.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes views in pixels.
 */
public class AdaptViews {

	public AdaptViews(Activity activity) {
	}

	/**
	 * Gives the view the height and width in pixels. A 0 takes that side from the other one, so
	 * the view keeps its shape; both 0 leave the view as it is.
	 */
	public void viewScalePx(View view, int heightPx, int widthPx) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null || (heightPx == 0 && widthPx == 0))
			return;
		int width = view.getWidth();
		int height = view.getHeight();
		if (widthPx == 0)
			widthPx = height > 0 ? heightPx * width / height : heightPx;
		if (heightPx == 0)
			heightPx = width > 0 ? widthPx * height / width : widthPx;
		params.height = heightPx;
		params.width = widthPx;
		view.setLayoutParams(params);
	}
}
