/*
 * Reacts to an AR availability result for one field. When the outcome is supported and the field's
 * record value holds marker sets, it launches a marker scan from the form fragment. Otherwise it
 * falls back to the fragment's on-load input scanning. Unsupported or error outcomes first get the
 * shared default AR handling, and then the same fallback runs.
 */
package com.zoho.creator.ui.form

import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ar.ARAvailablityCallback
import com.zoho.creator.ui.base.ar.ARUtil
import com.zoho.creator.ui.base.ar.model.ARViewerType

class FormFragmentArStatusCallback(private val zcField: ZCField, private val formFragment: FormFragment) : ARAvailablityCallback {

    override fun onARStatusReceived(outcomeCode: Int, isFetchedFromServer: Boolean) {
        // 1 means AR is supported on this device
        if (outcomeCode == 1) {
            // recordValue is asserted non-null, so a field without a record value throws here
            // instead of falling back.
            val arSets = zcField.recordValue!!.arSets
            if (arSets != null) {
                val markers = ArrayList<ARSet>()

                for (arSet in arSets) {
                    // Sets of other types are skipped, so a field whose sets are all non-marker
                    // ends in the fallback just like a null list.
                    if (arSet.type === ARSet.Type.MARKER_SET) {
                        markers.add(arSet)
                    }
                }

                if (!markers.isEmpty()) {
                    // The record value is stored under this key before the scan activity is
                    // started.
                    ZCBaseUtil.setUserObject("AR_FIELD_RECORD_VALUE_OBJ", zcField.recordValue!!)
                    ARUtil.startActivityForMarkerScan(formFragment.mActivity, formFragment, 57, formFragment.formVM.zcComponent!!, zcField, markers, ZCFormUtil.getARViewerDefaultConfig(ARViewerType.MARKER, zcField), FormARViewModelHelper::class)
                } else {
                    formFragment.checkAndDoOnLoadInputScanning()
                }
            } else {
                formFragment.checkAndDoOnLoadInputScanning()
            }
        } else {
            ARUtil.doDefaultHandlingForARUnsupportOrErrorStatus(formFragment.mActivity, formFragment.fragmentView!!, outcomeCode, isFetchedFromServer)
            formFragment.checkAndDoOnLoadInputScanning()
        }
    }
}
