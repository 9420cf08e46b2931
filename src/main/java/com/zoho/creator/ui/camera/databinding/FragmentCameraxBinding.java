/*
 * View binding for the fragment_camerax layout: inflate creates the view tree and passes its root
 * to bind, which looks up each required child by id and either wraps them in a binding or throws
 * when one is missing. The binding keeps the root FrameLayout and the nine controls callers use,
 * such as the capture, flash, gallery and switch buttons, the timer and title texts, and the
 * PreviewView; the other looked-up views only have to exist.
 */
package com.zoho.creator.ui.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.creator.ui.base.ZCCustomTextView;
import com.zoho.creator.ui.camera.R;
import com.zoho.creator.ui.camera.views.CircularAutoFocusView;

public final class FragmentCameraxBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout cameraSwitchButton;

  @NonNull
  public final RelativeLayout captureButton;

  @NonNull
  public final RelativeLayout flashButton;

  @NonNull
  public final RelativeLayout galleryButton;

  @NonNull
  public final CircularAutoFocusView mAutoFocusView;

  @NonNull
  public final View selfTimerView;

  @NonNull
  public final ZCCustomTextView timerTextView;

  @NonNull
  public final ZCCustomTextView titleTextView;

  @NonNull
  public final PreviewView viewFinder;

  /**
   * Takes all fifteen views bind found but keeps ten: cameraContainer, cameraShutter,
   * flashIconImageView, footerLayout and titleLayout are required to exist yet are not stored.
   */
  private FragmentCameraxBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout cameraContainer, @NonNull View cameraShutter,
      @NonNull RelativeLayout cameraSwitchButton, @NonNull RelativeLayout captureButton,
      @NonNull RelativeLayout flashButton, @NonNull ZCCustomTextView flashIconImageView,
      @NonNull RelativeLayout footerLayout, @NonNull RelativeLayout galleryButton,
      @NonNull CircularAutoFocusView mAutoFocusView, @NonNull View selfTimerView,
      @NonNull ZCCustomTextView timerTextView, @NonNull RelativeLayout titleLayout,
      @NonNull ZCCustomTextView titleTextView, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.cameraSwitchButton = cameraSwitchButton;
    this.captureButton = captureButton;
    this.flashButton = flashButton;
    this.galleryButton = galleryButton;
    this.mAutoFocusView = mAutoFocusView;
    this.selfTimerView = selfTimerView;
    this.timerTextView = timerTextView;
    this.titleTextView = titleTextView;
    this.viewFinder = viewFinder;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the call returns the layout's own root rather than the
    // parent, which is what bind needs; attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_camerax, parent, false);
    if (attachToParent) {
      // parent is @Nullable, yet with attachToParent true a null parent throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraxBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // The labelled block lets each failed lookup jump past the return with id still set to the
    // view that was not found.
    missingId: {
      id = R.id.camera_container;
      // findViewById is generic, so a view of another class under this id throws
      // ClassCastException at the assignment instead of breaking out.
      ConstraintLayout cameraContainer = rootView.findViewById(id);
      if (cameraContainer == null) {
        break missingId;
      }

      id = R.id.cameraShutter;
      View cameraShutter = rootView.findViewById(id);
      if (cameraShutter == null) {
        break missingId;
      }

      id = R.id.cameraSwitchButton;
      RelativeLayout cameraSwitchButton = rootView.findViewById(id);
      if (cameraSwitchButton == null) {
        break missingId;
      }

      // Lookups run in a fixed order, so when several views are missing only the first is
      // reported; for example, with both captureButton and galleryButton absent the error names
      // captureButton.
      id = R.id.captureButton;
      RelativeLayout captureButton = rootView.findViewById(id);
      if (captureButton == null) {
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
      RelativeLayout footerLayout = rootView.findViewById(id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.galleryButton;
      RelativeLayout galleryButton = rootView.findViewById(id);
      if (galleryButton == null) {
        break missingId;
      }

      id = R.id.mAutoFocusView;
      CircularAutoFocusView mAutoFocusView = rootView.findViewById(id);
      if (mAutoFocusView == null) {
        break missingId;
      }

      id = R.id.selfTimerView;
      View selfTimerView = rootView.findViewById(id);
      if (selfTimerView == null) {
        break missingId;
      }

      id = R.id.timerTextView;
      ZCCustomTextView timerTextView = rootView.findViewById(id);
      if (timerTextView == null) {
        break missingId;
      }

      id = R.id.title_layout;
      RelativeLayout titleLayout = rootView.findViewById(id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      ZCCustomTextView titleTextView = rootView.findViewById(id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.view_finder;
      PreviewView viewFinder = rootView.findViewById(id);
      if (viewFinder == null) {
        break missingId;
      }

      // The root itself is cast, not looked up, so a root that is not a FrameLayout throws
      // ClassCastException rather than the missing-view error.
      return new FragmentCameraxBinding((FrameLayout) rootView, cameraContainer, cameraShutter,
          cameraSwitchButton, captureButton, flashButton, flashIconImageView, footerLayout,
          galleryButton, mAutoFocusView, selfTimerView, timerTextView, titleLayout, titleTextView,
          viewFinder);
    }
    // getResourceName turns the numeric id into its full name in the form package:id/entry, so for
    // a missing view_finder the message ends in id/view_finder.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
