/*
 * Inflates or wraps the activity_camerax layout and keeps typed references to its root FrameLayout
 * and its fragmentPlace container. Both inflate paths end in bind, which looks up fragmentPlace
 * once so callers never search the view tree.
 */
package com.zoho.creator.ui.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zoho.creator.ui.camera.R;

/**
 * View binding for the activity_camerax layout: the screen's root and the container its fragment goes in.
 */
public final class ActivityCameraxBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentPlace;

  private ActivityCameraxBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout fragmentPlace) {
    this.rootView = rootView;
    this.fragmentPlace = fragmentPlace;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the parent only supplies layout params, then added by hand when
    // asked; parent must be non-null in that case.
    View root = inflater.inflate(R.layout.activity_camerax, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraxBinding bind(@NonNull View rootView) {
    int id = R.id.fragmentPlace;
    FrameLayout fragmentPlace = rootView.findViewById(id);
    // A layout without fragmentPlace fails here at once, with the missing id's resource name in
    // the message.
    if (fragmentPlace == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast requires the layout's root to be a FrameLayout.
    return new ActivityCameraxBinding((FrameLayout) rootView, fragmentPlace);
  }
}
