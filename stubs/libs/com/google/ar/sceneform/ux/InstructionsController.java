// Stand-in for Sceneform UX's InstructionsController (com.google.ar.sceneform.ux), which no
// registry serves: a container holding one instruction view per type, each shown while enabled.
package com.google.ar.sceneform.ux;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class InstructionsController {
    private final FrameLayout containerView;
    private final SparseArray<View> views = new SparseArray<>();
    private final SparseBooleanArray enabled = new SparseBooleanArray();

    public InstructionsController(Context context) {
        containerView = new FrameLayout(context);
    }

    public ViewGroup getContainerView() {
        return containerView;
    }

    public void setView(int type, View view) {
        View old = views.get(type);
        if (old != null && old != view && old.getParent() == containerView) {
            containerView.removeView(old);
        }
        views.put(type, view);
        if (view.getParent() == null) {
            containerView.addView(view);
        }
        view.setVisibility(enabled.get(type) ? View.VISIBLE : View.GONE);
    }

    public void setEnabled(int type, boolean isEnabled) {
        enabled.put(type, isEnabled);
        View view = views.get(type);
        if (view != null) {
            view.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }
    }
}
