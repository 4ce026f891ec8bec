package com.peltetro.slid_android_app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: server locale, input checks, keyboard, buttons, images,
 * animations and clipboard.
 */
public final class SlidUtils {

	private static final int ANIMATION_DURATION = 300;
	private static final int BLUR_RADIUS = 8;
	private static final int BLUR_MAX_SIDE = 160;

	private SlidUtils() {
	}

	/**
	 * The locale segment of every server URL: "/" and the device language when the app supports
	 * it, else the first supported one.
	 */
	public static String getLocale() {
		String[] supported = SlidProperties.SUPPORTED_LOCALES.split(",");
		String language = Locale.getDefault().getLanguage();
		for (String locale : supported) {
			if (locale.trim().equals(language))
				return "/" + language;
		}
		return "/" + supported[0].trim();
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Hides the soft keyboard of the view's window. It may be called from any thread, and does
	 * nothing for a null view.
	 */
	public static void hideKeyboard(final View view) {
		if (view == null)
			return;
		view.post(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) view.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
	}

	public static void showKeyboard(View view) {
		if (view == null)
			return;
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void enableButton(View button) {
		button.setClickable(true);
		button.setEnabled(true);
		button.setAlpha(1f);
	}

	public static void disableButton(View button) {
		button.setClickable(false);
		button.setEnabled(false);
		button.setAlpha(0.5f);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap decodeSampledBitmapByteArray(byte[] data, int reqWidth, int reqHeight) {
		if (data == null || data.length == 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth x reqHeight.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;
		return inSampleSize;
	}

	/**
	 * A blurred copy of the image, for screen backgrounds: a box blur of a scaled-down copy, scaled
	 * back up. Null for null.
	 */
	public static Bitmap getBlurredImage(Bitmap source) {
		if (source == null)
			return null;
		float scale = Math.min(1f, (float) BLUR_MAX_SIDE / Math.max(source.getWidth(), source.getHeight()));
		int w = Math.max(1, Math.round(source.getWidth() * scale));
		int h = Math.max(1, Math.round(source.getHeight() * scale));
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		boxBlur(pixels, w, h, true);
		boxBlur(pixels, w, h, false);
		Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		return Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
	}

	private static void boxBlur(int[] pixels, int w, int h, boolean horizontal) {
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		int[] line = new int[length];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < length; i++)
				line[i] = pixels[horizontal ? l * w + i : i * w + l];
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++) {
					int c = line[k];
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				pixels[horizontal ? l * w + i : i * w + l] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}

	/**
	 * Shows the signed-in user's own card background, blurred, on the view. A user without one
	 * keeps what the view shows.
	 */
	public static void loadUserBlurredBackground(ImageView target) {
		byte[] background = new UserDataSource(target.getContext()).getUserImages().getUserBg();
		Bitmap blurred = getBlurredImage(decodeSampledBitmapByteArray(background, 320, 320));
		if (blurred != null)
			target.setImageBitmap(blurred);
	}

	/**
	 * The one file the camera writes a picture to, so a later call finds the same picture.
	 */
	public static Uri getOutputImageFile(Context context) {
		File directory = context.getExternalFilesDir(null);
		if (directory == null)
			directory = context.getFilesDir();
		return Uri.fromFile(new File(directory, "camera_image.jpg"));
	}

	/**
	 * The address at the point, as readable text; "latitude,longitude" when no address is found.
	 */
	public static String getLocationByCoordinates(double latitude, double longitude, Context context) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				StringBuilder text = new StringBuilder();
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (i > 0)
						text.append(", ");
					text.append(address.getAddressLine(i));
				}
				if (text.length() > 0)
					return text.toString();
			}
		} catch (Exception e) {
		}
		return latitude + "," + longitude;
	}

	/**
	 * Shows the view, growing its height from 0 to what its content needs.
	 */
	public static void expand(final View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}
		};
		animation.setDuration(ANIMATION_DURATION);
		v.startAnimation(animation);
	}

	/**
	 * Shrinks the view's height to 0, then hides it (GONE).
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
					v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
				}
				v.requestLayout();
			}
		};
		animation.setDuration(ANIMATION_DURATION);
		v.startAnimation(animation);
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
	}
}
