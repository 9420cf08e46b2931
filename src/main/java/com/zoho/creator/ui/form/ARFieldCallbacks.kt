/*
 * Connects an AR field to its form through two callbacks. One takes the model picked in the
 * field's bottom sheet into the field. The other waits for the device's AR check, then opens the
 * model viewer or shows why it cannot.
 */
package com.zoho.creator.ui.form

import android.view.View
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ar.ARAvailablityCallback
import com.zoho.creator.ui.base.ar.ARUtil
import com.zoho.creator.ui.base.ar.model.ARViewerInputData
import com.zoho.creator.ui.base.ar.model.ARViewerType

/**
 * Takes the model picked in an AR field's sheet into the field's value and views.
 */
internal class ARBottomSheetClickListener(private val fieldLayout: ZCFieldlLayoutAndroid) : ARFieldBottomSheetCallbackListener {

    override fun arBottomSheetCallBack(recordValue: ZCRecordValue, isSelected: Boolean) {
        // The form is marked changed first, so leaving it asks before discarding.
        fieldLayout.fragment.setExitFormWithAlert(true)
        fieldLayout.setValueToARField(recordValue)
    }
}

/**
 * Opens the picked model of an AR field in the viewer once the device is known to support AR;
 * otherwise tells the user why it cannot.
 */
internal class ARDeviceSupportCallback(
    private val fieldLayout: ZCFieldlLayoutAndroid,
    private val recordValue: ZCRecordValue,
    private val anchorView: View,
    private val model: ARModel
) : ARAvailablityCallback {

    override fun onARStatusReceived(outcomeCode: Int, isFetchedFromServer: Boolean) {
        // Nothing happens once the field layout has no activity.
        val activity = fieldLayout.mActivity ?: return
        // 1 means AR is supported on this device
        if (outcomeCode == 1) {
            // Needs ZOHOCreator.currentComponent to be set; the viewer gets the picked model, the
            // field and the markerless default config for that field.
            val inputData = ARViewerInputData(ZOHOCreator.currentComponent!!)
            inputData.inputARModel = model
            inputData.arField = recordValue.field
            ARUtil.startActivityForModelViewer(activity, fieldLayout.fragment, 56, inputData,
                ZCFormUtil.getARViewerDefaultConfig(ARViewerType.MARKERLESS, recordValue.field), FormARViewModelHelper::class)
        } else {
            ARUtil.doDefaultHandlingForARUnsupportOrErrorStatus(activity, anchorView, outcomeCode, isFetchedFromServer)
        }
    }
}
