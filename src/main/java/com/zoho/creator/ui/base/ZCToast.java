/*
 * Wraps Toast.makeText, swapping the given context for its application context; the caller still
 * has to call show() on the returned toast.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.widget.Toast;

/**
 * The application's toasts, shown with the application context so they outlive the screen.
 */
public class ZCToast {

    /**
     * Not instantiable; only the static factories are used.
     */
    private ZCToast() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context.getApplicationContext(), resId, duration);
    }
}
