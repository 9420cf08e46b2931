/*
 * Gives typed access to the activity_video_record layout: its root FrameLayout and the
 * fragmentPlace container. inflate creates the views and then calls bind, and bind alone can wrap
 * a view that is already inflated, checking that fragmentPlace exists.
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
 * View binding for the activity_video_record layout: the screen's root and the container its fragment goes in.
 */
public final class ActivityVideoRecordBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentPlace;

  private ActivityVideoRecordBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout fragmentPlace) {
    this.rootView = rootView;
    this.fragmentPlace = fragmentPlace;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view itself; it is added to parent afterwards only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_video_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoRecordBinding bind(@NonNull View rootView) {
    int id = R.id.fragmentPlace;
    FrameLayout fragmentPlace = rootView.findViewById(id);
    // A missing fragmentPlace throws at once, with the id's resource name in the message.
    if (fragmentPlace == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast requires the inflated root to be a FrameLayout.
    return new ActivityVideoRecordBinding((FrameLayout) rootView, fragmentPlace);
  }
}
