/*
 * Builds and shows the app's user feedback: toasts that use a custom layout and sit near the
 * bottom of the screen, dialogs with a transparent window background, and error-level log lines
 * switched by a static flag. Every showToast variant first looks up the string when it is given a
 * resource id. It then passes the text and a short or long duration to createCustomToast and shows
 * the toast at once. The dialog factories only build and configure the Dialog; the caller shows
 * and dismisses it.
 */
package com.almevia.twoqueens.utilities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.almevia.twoqueens.R;

public class PopupUtils {

    /**
     * Read on every showDebugLog call; because it is public and non-final, any code can turn
     * logging off at runtime.
     */
    public static boolean isShowDebugLog = true;

    /**
     * Show toast with short time
     *
     * @param context
     * @param strToastMessage
     */
    public static void showToast(Context context, String strToastMessage) {
        Toast toast = createCustomToast(context, strToastMessage, Toast.LENGTH_SHORT);

        toast.show();
    }

    public static void showToast(Context context, int toastMessageResource) {
        // Resources.getString throws if the id does not name a string resource, so no toast is
        // built in that case.
        String toastMessage = context.getResources().getString(toastMessageResource);

        Toast toast = createCustomToast(context, toastMessage, Toast.LENGTH_SHORT);

        toast.show();
    }

    /**
     * Show toast with longer time
     *
     * @param context
     * @param strToastMessage
     */
    public static void showToastWithLongTime(Context context, String strToastMessage) {
        Toast toast = createCustomToast(context, strToastMessage, Toast.LENGTH_LONG);

        toast.show();
    }

    public static void showToastWithLongTime(Context context, int toastMessageResource) {
        String toastMessage = context.getResources().getString(toastMessageResource);

        Toast toast = createCustomToast(context, toastMessage, Toast.LENGTH_LONG);

        toast.show();
    }

    @SuppressLint("InflateParams")
    public static Toast createCustomToast(Context context, String strToastMessage, int toastLength) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated with no parent, so the root's XML layout parameters are not
        // applied; the SuppressLint above silences the lint warning about that.
        View layout = inflater.inflate(R.layout.toast_custom_layout, null, false);

        TextView text = (TextView) layout.findViewById(R.id.toast_custom_tvText);
        text.setText(strToastMessage);

        Toast toast = new Toast(context);
        // Anchored to the bottom and raised by ScreenManagerUtils.convertDpToPixel(100) cast to
        // int, so any fractional pixel is dropped.
        toast.setGravity(Gravity.BOTTOM, 0, (int) ScreenManagerUtils.convertDpToPixel(100.0F, context));
        toast.setDuration(toastLength);
        toast.setView(layout);

        return toast;
    }

    /**
     * Create fullscreen and transparent background Dialog with layout resource ID
     *
     * @param context
     * @param resID
     * @param isHideStatusBar
     * @return Dialog
     */
    public static Dialog createDialogFullscreenAndTransparent(Context context,
                                                              int resID,
                                                              boolean isHideStatusBar) {
        // android.R.style.Theme gives the dialog the plain full theme instead of a floating dialog
        // style; the no-title request must come before setContentView, or the framework throws.
        Dialog dialog = new Dialog(context, android.R.style.Theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The animation style is set on the window attributes before the dialog is shown, so it
        // applies to both the enter and the exit transitions.
        dialog.getWindow().getAttributes().windowAnimations = R.style.CommonDialogAnimation;

        if (isHideStatusBar) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        dialog.setContentView(resID);
        // With the window background cleared, only the layout's own drawing covers what lies
        // behind the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Create Dialog with transparent background
     *
     * @param context
     * @param resID
     * @param isHideStatusBar unused
     * @return Dialog
     */
    public static Dialog createDialogTransparent(Context context,
                                                 int resID,
                                                 boolean isHideStatusBar) {
        // Unlike the fullscreen variant, this keeps the context's default dialog theme and sets no
        // animation and no fullscreen flag.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(resID);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Show debug log
     *
     * @param tag
     * @param message
     */
    public static void showDebugLog(String tag, String message) {
        // Output uses Log.e even for debug text, and a null message is skipped.
        if (isShowDebugLog) {
            if (message != null) {
                Log.e(tag, message);
            }
        }
    }
}
