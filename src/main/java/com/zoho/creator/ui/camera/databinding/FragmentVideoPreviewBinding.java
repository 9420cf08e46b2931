/*
 * View binding for the fragment_video_preview layout: inflate builds the tree and bind checks for
 * the cancel, OK and play buttons and the thumbnail image, returning a binding that exposes them
 * with the ConstraintLayout root, or throwing with the first missing id.
 */
package com.zoho.creator.ui.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.creator.ui.base.ZCCustomTextView;
import com.zoho.creator.ui.camera.R;

public final class FragmentVideoPreviewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final TextView okButton;

  @NonNull
  public final ZCCustomTextView playButton;

  @NonNull
  public final ImageView thumbnailImage;

  /**
   * rootLayout is the same object as rootView and is not stored.
   */
  private FragmentVideoPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView cancelButton, @NonNull TextView okButton,
      @NonNull ZCCustomTextView playButton, @NonNull ImageView thumbnailImage,
      @NonNull ConstraintLayout rootLayout) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.okButton = okButton;
    this.playButton = playButton;
    this.thumbnailImage = thumbnailImage;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout root; a null parent with
    // attachToParent true throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_video_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoPreviewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.cancel_button;
      TextView cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.ok_button;
      TextView okButton = rootView.findViewById(id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.playButton;
      ZCCustomTextView playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.thumbnail_image;
      ImageView thumbnailImage = rootView.findViewById(id);
      if (thumbnailImage == null) {
        break missingId;
      }

      // The root is used as rootLayout without a lookup, so it can never be missing; a root that
      // is not a ConstraintLayout throws ClassCastException here, before the binding is built.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      return new FragmentVideoPreviewBinding((ConstraintLayout) rootView, cancelButton, okButton,
          playButton, thumbnailImage, rootLayout);
    }
    // Reached only after a break; id then holds the first id not found, checked in the order
    // cancel, ok, play, thumbnail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
