/*
 * View binding for the fragment_video_record layout: inflate creates the tree and bind looks up
 * twelve child views by id, throwing with the first missing id or returning a binding. The binding
 * exposes the ConstraintLayout root and nine views, among them the capture and stop buttons, the
 * record duration timer and indicator container, the flash and camera-switch buttons and the
 * PreviewView.
 */
package com.zoho.creator.ui.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.creator.ui.base.ZCCustomTextView;
import com.zoho.creator.ui.camera.R;
import com.zoho.creator.ui.camera.views.CircularAutoFocusView;

public final class FragmentVideoRecordBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout cameraSwitchButton;

  @NonNull
  public final LinearLayout captureButton;

  @NonNull
  public final ZCCustomTextView captureIcon;

  @NonNull
  public final RelativeLayout flashButton;

  @NonNull
  public final CircularAutoFocusView mAutoFocusView;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final ZCCustomTextView recordDurationTimer;

  @NonNull
  public final LinearLayout recordIndicatorContainer;

  @NonNull
  public final LinearLayout stopButton;

  /**
   * Of the thirteen views passed in, flashIconImageView, footerLayout and stopIcon are required to
   * exist but are not kept as fields.
   */
  private FragmentVideoRecordBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout cameraSwitchButton, @NonNull LinearLayout captureButton,
      @NonNull ZCCustomTextView captureIcon, @NonNull RelativeLayout flashButton,
      @NonNull ZCCustomTextView flashIconImageView, @NonNull ConstraintLayout footerLayout,
      @NonNull CircularAutoFocusView mAutoFocusView, @NonNull PreviewView previewView,
      @NonNull ZCCustomTextView recordDurationTimer,
      @NonNull LinearLayout recordIndicatorContainer, @NonNull LinearLayout stopButton,
      @NonNull ZCCustomTextView stopIcon) {
    this.rootView = rootView;
    this.cameraSwitchButton = cameraSwitchButton;
    this.captureButton = captureButton;
    this.captureIcon = captureIcon;
    this.flashButton = flashButton;
    this.mAutoFocusView = mAutoFocusView;
    this.previewView = previewView;
    this.recordDurationTimer = recordDurationTimer;
    this.recordIndicatorContainer = recordIndicatorContainer;
    this.stopButton = stopButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root rather than the parent, which is what
    // bind needs; a null parent with attachToParent true throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_video_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoRecordBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // Each failed lookup breaks out of this block with id left at that view's id, skipping the
    // return.
    missingId: {
      id = R.id.cameraSwitchButton;
      RelativeLayout cameraSwitchButton = rootView.findViewById(id);
      if (cameraSwitchButton == null) {
        break missingId;
      }

      // This layout uses the underscored ids capture_button and stop_button, unlike the
      // captureButton id in the camera layout, so the lookup depends on that exact spelling in the
      // layout file.
      id = R.id.capture_button;
      LinearLayout captureButton = rootView.findViewById(id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.captureIcon;
      ZCCustomTextView captureIcon = rootView.findViewById(id);
      if (captureIcon == null) {
        break missingId;
      }

      id = R.id.flashButton;
      RelativeLayout flashButton = rootView.findViewById(id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.flashIconImageView;
      ZCCustomTextView flashIconImageView = rootView.findViewById(id);
      if (flashIconImageView == null) {
        break missingId;
      }

      id = R.id.footer_layout;
      // footer_layout must be a ConstraintLayout here, while the camera layout's binding expects a
      // RelativeLayout under the same id name; a view of another class throws ClassCastException
      // at this assignment rather than breaking out.
      ConstraintLayout footerLayout = rootView.findViewById(id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.mAutoFocusView;
      CircularAutoFocusView mAutoFocusView = rootView.findViewById(id);
      if (mAutoFocusView == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = rootView.findViewById(id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.recordDurationTimer;
      ZCCustomTextView recordDurationTimer = rootView.findViewById(id);
      if (recordDurationTimer == null) {
        break missingId;
      }

      id = R.id.recordIndicatorContainer;
      LinearLayout recordIndicatorContainer = rootView.findViewById(id);
      if (recordIndicatorContainer == null) {
        break missingId;
      }

      id = R.id.stop_button;
      LinearLayout stopButton = rootView.findViewById(id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.stopIcon;
      ZCCustomTextView stopIcon = rootView.findViewById(id);
      if (stopIcon == null) {
        break missingId;
      }

      // rootView is cast, not looked up, so a root of another class throws ClassCastException
      // instead of the missing-view error.
      return new FragmentVideoRecordBinding((ConstraintLayout) rootView, cameraSwitchButton,
          captureButton, captureIcon, flashButton, flashIconImageView, footerLayout,
          mAutoFocusView, previewView, recordDurationTimer, recordIndicatorContainer, stopButton,
          stopIcon);
    }
    // For example, if recordIndicatorContainer and stop_button were both absent, the lookup order
    // stops at recordIndicatorContainer and the message names only that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
