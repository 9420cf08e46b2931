/*
 * Contract for in-app rating that also listens to form, report and page events; implementers are
 * initialized, asked to show a rating dialog on an activity, and told of sign-out.
 */
package com.zoho.creator.a

import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.form.ZCFormEventListener
import com.zoho.creator.ui.page.ZCPageEventListener
import com.zoho.creator.ui.report.base.ZCReportEventListener

interface InAppRatingHelper : ZCFormEventListener, ZCReportEventListener, ZCPageEventListener {
    fun initialize()

    fun checkAndShowRatingDialog(activity: AppCompatActivity)

    fun onSignOutSuccess()
}
