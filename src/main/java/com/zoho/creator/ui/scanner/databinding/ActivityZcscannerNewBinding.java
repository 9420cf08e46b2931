/*
 * Binds the scanner screen's layout. inflate builds the view tree and bind finds the eight child
 * views by id, throwing with the resource name of the first one missing. The fields give typed
 * access to the camera preview, scan indicator, title, hint and tooltip texts, and the
 * camera-switch, flash and gallery controls. getRoot returns the root RelativeLayout.
 */
package com.zoho.creator.ui.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;

import com.zoho.creator.ui.base.ZCCustomTextView;
import com.zoho.creator.ui.scanner.R;

/**
 * View binding for the activity_zcscanner_new layout.
 */
public final class ActivityZcscannerNewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ZCCustomTextView cameraSwitchIcon;

  @NonNull
  public final ZCCustomTextView flashIcon;

  @NonNull
  public final ZCCustomTextView galleryIcon;

  @NonNull
  public final ZCCustomTextView hintTextView;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final View scanIndicator;

  @NonNull
  public final ZCCustomTextView titleTextView;

  @NonNull
  public final ZCCustomTextView toolTipTextView;

  private ActivityZcscannerNewBinding(@NonNull RelativeLayout rootView,
      @NonNull ZCCustomTextView cameraSwitchIcon, @NonNull ZCCustomTextView flashIcon,
      @NonNull ZCCustomTextView galleryIcon, @NonNull ZCCustomTextView hintTextView,
      @NonNull PreviewView previewView, @NonNull View scanIndicator,
      @NonNull ZCCustomTextView titleTextView, @NonNull ZCCustomTextView toolTipTextView) {
    this.rootView = rootView;
    this.cameraSwitchIcon = cameraSwitchIcon;
    this.flashIcon = flashIcon;
    this.galleryIcon = galleryIcon;
    this.hintTextView = hintTextView;
    this.previewView = previewView;
    this.scanIndicator = scanIndicator;
    this.titleTextView = titleTextView;
    this.toolTipTextView = toolTipTextView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityZcscannerNewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes from the layout are not applied, and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityZcscannerNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated detached and added by hand, so bind gets the layout's own root either way.
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_zcscanner_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityZcscannerNewBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break it names the view that was missing.
    int id;
    // Any missing view breaks out to the throw below; only a complete lookup returns from inside
    // the block.
    missingId: {
      id = R.id.cameraSwitchIcon;
      ZCCustomTextView cameraSwitchIcon = rootView.findViewById(id);
      if (cameraSwitchIcon == null) {
        break missingId;
      }

      id = R.id.flashIcon;
      ZCCustomTextView flashIcon = rootView.findViewById(id);
      if (flashIcon == null) {
        break missingId;
      }

      id = R.id.galleryIcon;
      ZCCustomTextView galleryIcon = rootView.findViewById(id);
      if (galleryIcon == null) {
        break missingId;
      }

      id = R.id.hintTextView;
      ZCCustomTextView hintTextView = rootView.findViewById(id);
      if (hintTextView == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = rootView.findViewById(id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.scanIndicator;
      View scanIndicator = rootView.findViewById(id);
      if (scanIndicator == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      ZCCustomTextView titleTextView = rootView.findViewById(id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.toolTipTextView;
      ZCCustomTextView toolTipTextView = rootView.findViewById(id);
      if (toolTipTextView == null) {
        break missingId;
      }

      // Casts the root, so a root that is not a RelativeLayout throws ClassCastException here.
      return new ActivityZcscannerNewBinding((RelativeLayout) rootView, cameraSwitchIcon,
          flashIcon, galleryIcon, hintTextView, previewView, scanIndicator, titleTextView,
          toolTipTextView);
    }
    // The full resource name, ending in something like id/flashIcon, tells which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
