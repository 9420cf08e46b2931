/*
 * Holds the error-report form state as LiveData, builds a feedback text from the given exception,
 * and sends it through ZOHOCreator.reportError. init must run before submitError, because it fills
 * feedbackMessage and editAccessApplication, which submitError reads. The toggles flip the two
 * Boolean fields the user controls. On submit, submitStatus moves to 1 and then to 2 or 3 through
 * the callback.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.zoho.bookings.a.R
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.utils.ZCAPI
import com.zoho.creator.framework.utils.ZOHOCreator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReportErrorViewModel(applicationInstance: Application) : AndroidViewModel(applicationInstance){
    /**
     * Status codes set in this class: 0 idle, 1 submitting, 2 succeeded, 3 failed.
     */
    val submitStatus = MutableLiveData<Int>(0)
    val emailAddress = MutableLiveData<String?>(null)
    val editAccessApplication = MutableLiveData<ZCApplication?>()
    val includeErrorLog = MutableLiveData(false)
    val allowEditAccess = MutableLiveData(false)
    private var feedbackMessage : String = ""
    val hideEditAccessField = MutableLiveData(false)

    fun init(exception: ZCException) {
        emailAddress.value = ZOHOCreator.currentUser?.emailAddresses?.get(0)

        val application = ZOHOCreator.currentApplication
        // Edit access is offered only for a current application whose appCategory is 1; any other
        // case clears it to null.
        if(application != null && application.appCategory == 1){
            editAccessApplication.value = ZOHOCreator.currentApplication
        } else {
            editAccessApplication.value = null
        }
        // This is only ever set to true here and never reset to false.
        if(MobileUtil.isBookingsService()){
            hideEditAccessField.value = true
        }

        // The exception's own API details take priority, then the last accessed API; the text
        // stays empty when neither exists.
        var zcApiInfo = ""
        if(exception.zcApi != null){
            zcApiInfo = exception.zcApi!!.getZCAPIDetails(false)
        } else if (ZOHOCreator.lastAccessedZCAPI != null) {
            zcApiInfo = ZOHOCreator.lastAccessedZCAPI!!.getZCAPIDetails(false)
        }

        // Without a logMessage the feedback body starts empty, so the sent message holds at most
        // the edit-access line.
        feedbackMessage = if(exception.logMessage != null){
            "\n\n------- Log Details -------\n" +
                    exception.logMessage +
                    "\n\n${MobileUtil.getAppDeviceDetails(getApplication())}" +
                    "\n\n$zcApiInfo" +
                    "\n\n" +
                    exception.logMessage
        } else {
            ""
        }
    }

    fun toggleAllowEditAccess(){
        allowEditAccess.value = !allowEditAccess.value!!
    }

    fun toggleIncludeErrorLog(){
        includeErrorLog.value = !includeErrorLog.value!!
    }

    fun submitError(context: Context){
        submitStatus.value = 1
        // The whole submission runs only for apps that are not code-signed, or for the Bookings
        // service; otherwise only submitStatus changes.
        if(!ZOHOCreator.isCodeSignedApp() || ZOHOCreator.isBookingsService){
            val taskStatusCallback = object : TaskStatusCallback{
                override fun onSuccess() {
                    submitStatus.value = 2
                }

                override fun onFailure() {
                    submitStatus.value = 3
                }
            }
            val attachments = ArrayList<Uri>()
            // The log file is attached only when the user opted in and a path exists.
            if(includeErrorLog.value!!){
                val fileOfLastAccessedZCAPIPath = ZCAPI.getFilePathOfUserAccessedInformations()
                if(fileOfLastAccessedZCAPIPath != null){
                    attachments.add(Uri.fromFile(File(fileOfLastAccessedZCAPIPath)))
                }
            }

            if(allowEditAccess.value!!){
                // This appends to feedbackMessage itself rather than to a copy.
                feedbackMessage += "\n\n Edit Access Application: ${editAccessApplication.value?.appOwner} / ${editAccessApplication.value?.appLinkName}"
                val application = editAccessApplication.value
                if(application != null && application.appCategory == 1){
                    // Edit access is enabled on an IO coroutine that is not awaited, so its
                    // outcome never affects submitStatus.
                    CoroutineScope(Dispatchers.IO).launch {
                        ZOHOCreator.enableEditAccessToTheApplication(application.appOwner ?: "",application.appLinkName ?: "")
                    }
                }
            }

            // This yields "Service: AppCreator\n", "Service: Bookings\n", or "Service: \n" when
            // neither case matches.
            var service = "Service: "

            if (ZOHOCreator.serviceName == "ZohoMCreator"){
                service += "AppCreator"
            } else if (ZOHOCreator.isBookingsService){
                service += "Bookings"
            }

            service += "\n"

            var subject = getApplication<Application>().resources.getString(R.string.form_feedback_erroroccurred)
            subject += " - ${ZOHOCreator.currentComponent?.componentName} - ${ZOHOCreator.currentApplication?.appName}\n"

            // Owner-category apps get an "[owner]" tag, which mirrors the check in init.
            val title = if(editAccessApplication.value != null && editAccessApplication.value!!.appCategory == 1){
                "Title: [owner] $subject"
            } else {
                "Title: $subject"
            }

            val message = "Message: $feedbackMessage"
            // Example: "Service: Bookings\nPlatform: Android\nTitle: <error text> - Orders -
            // Shop\nMessage: ...".
            val feedback = "${service}Platform: Android\n${title}${message}"
            ZOHOCreator.reportError(
                context,
                feedback,
                includeErrorLog.value == true,
                attachments,
                taskStatusCallback
            )
        }
    }
}
