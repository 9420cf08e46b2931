/*
 * The viewer forwards its three buttons and each change in marker detection to the holding screen,
 * which decides what they do.
 */
package com.zoho.creator.ui.base.ar.interfaces;

import com.zoho.creator.framework.model.ar.ARModel;

/**
 * What the screen holding an ARViewerFragment does with its buttons and marker detection.
 */
public interface ARViewerFragmentContainerHelper {

    /**
     * model is the viewer's current model; it is null while no model is shown.
     */
    void onActionButtonClicked(ARModel model);

    void onCancelButtonClicked();

    void onSecondaryActionButtonClicked();

    void onMarkerDetectionStateUpdated(boolean isMarkerDetected);
}
