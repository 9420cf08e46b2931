package com.zoho.creator.ui.report.base

import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity

/**
 * Opens a record's AR field model in the AR viewer. The viewer (ui.base.ar: ARUtil, ARActivity and
 * their input data) is not part of this build yet, so for now the user is told the view is not
 * available; with the viewer in, this starts it through ARUtil.startActivityForModelViewer with the
 * report's record and field.
 */
class ReportARFieldHelper(
    private val activity: ZCBaseActivity,
    private val fragment: Fragment,
    private val baseReport: ZCReport,
    private val recordId: String,
    private val field: ZCField,
    private val arModel: ARModel,
) {

    fun getAnnotationDetailsAndNavigateToARViewer() {
        Toast.makeText(activity, activity.getString(R.string.recordsummary_ar_message_viewerunavailable), Toast.LENGTH_SHORT).show()
    }
}
