package com.peltetro.slid_android_app.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.peltetro.slid_android_app.R;

/**
 * This class is responsible for displaying tuned toast notifications.
 * <p/>
 * The notifications are based on the android Toast mechanism, the look and feel can be tuned by drawing a color
 * over the default Toast view.
 * <p/>
 * There are different message types supported (Error and Info messages).
 * <p/>
 */
public class ToastNotification {
    /**
     * Constants representing the supported message types.
     */
    private final static int ERROR_MESSAGE = 0;
    /**
     * These values only select the background color in showToastMessage.
     */
    private final static int INFO_MESSAGE = 1;

    /**
     * Method to show an error message as toast.
     *
     * @param ctx     the context.
     * @param message either a string or a resource reference.
     */
    public static void showErrorMessage(Context ctx, Object message) {
        showToastMessage(ctx, message, ERROR_MESSAGE);
    }

    /**
     * Method to show an info message as toast.
     *
     * @param ctx     the context.
     * @param message either a string or a resource reference.
     */
    public static void showInfoMessage(Context ctx, Object message) {
        showToastMessage(ctx, message, INFO_MESSAGE);
    }

    /**
     * Internal method that is responsible for displaying a tuned Toast message base on the message type.
     *
     * @param ctx     the context.
     * @param message either a string or a resource reference.
     * @param messageType the type of the message, selects the background color.
     */
    private static void showToastMessage(Context ctx, Object message, int messageType) {
        // With a null context nothing is shown.
        if (ctx != null) {

            // check whether we have a string or a reference
            Toast toast = null;
            if (message instanceof String) {
                toast = Toast.makeText(ctx, (String) message, Toast.LENGTH_LONG);
            } else if (message instanceof Integer) {
                // An Integer is passed as a string resource id, using the makeText(Context, int,
                // int) overload.
                toast = Toast.makeText(ctx, (Integer) message, Toast.LENGTH_LONG);
            }
            // A message of neither kind, null included, shows nothing.
            if (toast == null)
                return;

            // A text toast has no view of its own on newer platforms; then it is shown as it is.
            View v = toast.getView();
            if (v != null) {
                // tune the toast message ...
                TextView tv = (TextView) v.findViewById(android.R.id.message);
                tv.setCompoundDrawablePadding(15);
                tv.setGravity(Gravity.CENTER);

                // ...and the background color depending on the message type
                // Only the two known types change the background; any other value keeps the
                // default toast background.
                switch (messageType) {
                    case ERROR_MESSAGE:
                        v.setBackgroundColor(ctx.getResources().getColor(R.color.toast_error));
                        break;
                    case INFO_MESSAGE:
                        v.setBackgroundColor(ctx.getResources().getColor(R.color.toast_info));
                        break;
                }
            }

            // ... show the value
            toast.show();
        }
    }
}
