/*
 * Shows a small view in a separate overlay window above other apps, tied to a host activity's
 * lifecycle. attach must run first: it registers the lifecycle observer, gets the WindowManager
 * and inflates the view that setClickListener, peek and hide use. peek adds the window only when
 * overlay drawing is allowed and the view is not already shown, and hide removes it only while
 * shown, so repeated calls have no extra effect.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.Lifecycle;

class OverlayBubble implements LifecycleObserver {
    private final int layoutRes;
    private final int bubbleWidth;
    private final int bubbleHeight;
    private WindowManager windowManager = null;
    private AppCompatActivity hostActivity;
    private View overlayView;
    private int gravity = 0;
    private int offsetX = 0;
    private int offsetY = 0;

    OverlayBubble(int layoutId, int width, int height) {
        layoutRes = layoutId;
        bubbleWidth = width;
        bubbleHeight = height;
    }

    /**
     * flags becomes the window gravity, and the offsets shift the bubble from that edge.
     */
    OverlayBubble attach(AppCompatActivity c, int offsetX, int offsetY, int flags){
        hostActivity = c;
        hostActivity.getLifecycle().addObserver(this);
        windowManager = (WindowManager) hostActivity.getBaseContext()
                .getSystemService(Context.WINDOW_SERVICE);

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.gravity = flags;

        overlayView = LayoutInflater.from(hostActivity)
                .inflate(layoutRes, null, false);
        return this;
    }

    public OverlayBubble setClickListener(View.OnClickListener onClickListener){
        overlayView.setOnClickListener(onClickListener);
        return this;
    }

    /**
     * Also runs when the host is destroyed, so the overlay window is removed together with the
     * activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void hide(){
        if (overlayView.isShown()) {
            windowManager.removeView(overlayView);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    OverlayBubble peek(){

        int API = Build.VERSION.SDK_INT;

        // Without the draw-over-other-apps permission, nothing is added and no error is raised.
        if(android.provider.Settings.canDrawOverlays(hostActivity)){

            if(!overlayView.isShown()) {
                WindowManager.LayoutParams params;
                // TYPE_APPLICATION_OVERLAY is required from Android O, and older versions use
                // TYPE_SYSTEM_ALERT. The window is not focusable, so key input stays with the app
                // underneath.
                params = new WindowManager.LayoutParams(
                        bubbleWidth,
                        bubbleHeight,
                        offsetX,
                        offsetY,
                        API >= Build.VERSION_CODES.O ?
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        PixelFormat.TRANSLUCENT);

                params.gravity = gravity;
                windowManager.addView(overlayView, params);
            }
        }
        return this;
    }
}
