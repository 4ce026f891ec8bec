/*
 * Drawable that fills the oval inscribed in the bitmap's own rectangle with the bitmap through a
 * clamped shader, so a square bitmap shows as a circle and a 200x100 one as a wide oval. The
 * rectangle is fixed at construction at 0,0 and the bitmap's size rather than taken from
 * getBounds.
 */
package com.peltetro.slid_android_app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap inside a circle (an oval for a bitmap that is not square).
 */
public class RoundImage extends Drawable {

	private final Bitmap mBitmap;
	private final Paint mPaint;
	private final RectF mRect = new RectF();

	public RoundImage(Bitmap bitmap) {
		mBitmap = bitmap;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		mRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(mRect, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Translucent because everything outside the oval stays transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}
}
