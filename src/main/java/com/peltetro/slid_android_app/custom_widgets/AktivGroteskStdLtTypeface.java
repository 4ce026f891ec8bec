/*
 * Loads the light font from the app's assets on the first call, then returns that same cached
 * Typeface on every later call.
 */
package com.peltetro.slid_android_app.custom_widgets;

import android.content.Context;
import android.graphics.Typeface;

public class AktivGroteskStdLtTypeface {
    private static Typeface _instance = null;

    public static Typeface getInstance(Context context)
    {
        if (_instance == null)
        {
            // The Context is used only on this first call; later calls ignore it.
            _instance = Typeface.createFromAsset(context.getAssets(), "fonts/AktivGroteskStdLt.ttf");
        }
        return _instance;
    }
}
