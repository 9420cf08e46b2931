/*
 * Holds the state of a feedback form and submits it. init reads the signed-in user and the
 * launching intent, then sets LiveData flags that decide which fields the screen hides or shows,
 * so it should run before any send. sendFeedback sets submitStatus to 1, may first grant edit
 * access to the chosen application on an IO coroutine, and then calls sendFeedbackInternal on the
 * main thread. sendFeedbackInternal builds the feedback text and either posts a mail request
 * itself or hands everything to ZOHOCreator.submitFeedback. Either way the outcome ends up in
 * submitStatus as 2 or 3. loadAppList separately fills appList with category 1 applications.
 */
package com.zoho.creator.a

import android.app.Activity
import android.net.Uri
import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCAPI
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedbackViewModel : ViewModel() {
    /**
     * 0 until a send starts, 1 from sendFeedback onward, 2 on success and 3 on failure; both
     * results are set on the main thread.
     */
    val submitStatus: MutableLiveData<Int> = MutableLiveData(0)

    var allowEditAccess: Boolean = false
    var title: String = ""
    var email: String = ""
    var message: String = ""
    var isSignInError: Boolean = false
        private set
    /**
     * Set only by init in sign-in error mode; it is appended to the text at submit and also passed
     * to the app-details helper.
     */
    private var logMessageToAppendDuringSubmit: String? = null
    /**
     * Stays true unless init finds a first email address for the current user or setSendFrom sets
     * it false; when true, no log file is attached and no edit-access line is added.
     */
    var isAnonymous: Boolean = true
        private set
    val editAccessApplication: MutableLiveData<ZCApplication> = MutableLiveData()
    val sendFrom: MutableLiveData<String> = MutableLiveData()
    val hideSendFromLayout: MutableLiveData<Boolean> = MutableLiveData(false)
    val includeErrorLog: MutableLiveData<Boolean> = MutableLiveData(false)
    val disableTitleField: MutableLiveData<Boolean> = MutableLiveData(false)
    val showEmailField: MutableLiveData<Boolean> = MutableLiveData(false)
    val hideEditAccessField: MutableLiveData<Boolean> = MutableLiveData(false)
    val hideErrorLogsField: MutableLiveData<Boolean> = MutableLiveData(false)
    val appList: MutableLiveData<List<ZCApplication>> =
        MutableLiveData(ArrayList())

    fun setSendFrom(isAnonymous: Boolean, sendFromValue: String) {
        this.isAnonymous = isAnonymous
        sendFrom.value = sendFromValue
    }

    fun init(activity: Activity) {
        // The sender is the first email address of the current user; with no user or no address,
        // the form stays anonymous and sendFrom keeps its value.
        ZOHOCreator.currentUser?.let { currentUser ->
            currentUser.emailAddresses?.get(0)?.let {
                isAnonymous = false
                sendFrom.value = it
            }
        }

        // Each init resets these two fields, so the form starts with no log attached and no
        // application chosen.
        includeErrorLog.value = false
        editAccessApplication.value = null

        if (MobileUtil.isWorkApp()
            || ZCBaseUtil.isCustomerPortalApp(activity)
            || MobileUtil.isBookingsService()
        ) {
            hideEditAccessField.value = true
        }

        // This is the same condition that makes sendFeedbackInternal post the mail request
        // directly instead of calling submitFeedback.
        if (ZOHOCreator.isCodeSignedApp() && !ZOHOCreator.isBookingsService) {
            hideEditAccessField.value = true
            hideErrorLogsField.value = true
        }

        isSignInError = activity.intent.getBooleanExtra(
            "IS_ERROR_OCCURRED_DURING_LOGIN", false
        )

        // In sign-in error mode the title comes from the intent and is locked, the sender layout
        // is hidden, and the email field is shown; that email is later prefixed to the text if it
        // is valid.
        if (isSignInError) {
            logMessageToAppendDuringSubmit = activity.intent.getStringExtra(
                "LOGS_TO_APPEND_DURING_SUBMIT"
            )
            title = activity.intent.getStringExtra("TITLE") ?: ""
            disableTitleField.value = true
            hideEditAccessField.value = true
            hideSendFromLayout.value = true
            showEmailField.value = true
        }
    }

    fun toggleIncludeErrorLog() {
        // The !! holds because includeErrorLog starts at false and is only ever set to non-null
        // booleans.
        includeErrorLog.value = !includeErrorLog.value!!
    }

    fun sendFeedback(activity: Activity) {
        // Set before any work, so observers see the send as started even while the access grant is
        // still running.
        submitStatus.value = 1
        if (editAccessApplication.value == null) {
            sendFeedbackInternal(activity)
        } else {
            editAccessApplication.value?.let {
                var isAccessGranted = true
                // Access is granted only for category 1 apps, with the user's consent and a
                // signed-in sender; otherwise feedback is sent without granting access.
                val canSendInternal = it.appCategory == 1
                        && allowEditAccess && !isAnonymous

                if (canSendInternal) {
                    // Grant edit access to the selected application before sending
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val requestBody = FormData()
                            requestBody.addFormValue(
                                "access_app", it.appLinkName)

                            // The request body carries the app link name under access_app; a
                            // ZCException is caught, so the feedback is still sent afterward.
                            ZOHOCreator.performRustRequest(
                                AppAccessAPI().getAddAppAccessRequest(
                                    false, it.appOwner, requestBody, null
                                )
                            )
                        } catch (e: ZCException) {
                            isAccessGranted = false
                        }
                        // Runs whether the grant succeeded or failed; it switches to Main because
                        // sendFeedbackInternal sets LiveData values directly.
                        withContext(Dispatchers.Main) {sendFeedbackInternal(activity)}
                    }
                } else {
                    sendFeedbackInternal(activity)
                }
            }
        }
    }

    internal fun sendFeedbackInternal(activity: Activity) {
        val statusCallback = object : TaskStatusCallback {
            override fun onSuccess() {
                submitStatus.value = 2
            }
            override fun onFailure() {
                submitStatus.value = 3
            }
        }
        val serviceName = ZOHOCreator.serviceName
        // The first service-name check gives "Service: AppCreator", the bookings service gives
        // "Service: Bookings", and anything else leaves "Service: " with nothing after it.
        val serText = "Service: " + (
            if (serviceName == "ZohoMCreator") {
                "AppCreator"
            } else if (ZOHOCreator.isBookingsService) {
                "Bookings"
            } else {
                ""
            })

        val umsg = serText + "\n" +
                "Platform: Android\n Title: " + title + "\n Message: " + message + " " +
                ZCBaseDelegate.getHelper(UIProjectHelper::class.java).getAppDetailsForFeedbackForm(
                    activity, ZCreatorApplication.isCodeSignedApp, isSignInError,
                    logMessageToAppendDuringSubmit
                )

        val uris = ArrayList<Uri>()
        // A log file is attached only when the user opted in, is not anonymous, and ZCAPI returns
        // a path.
        if (includeErrorLog.value!!) {
            if (!isAnonymous) {
                val filePath = ZCAPI.getFilePathOfUserAccessedInformations()
                filePath?.let {
                    val uri = Uri.fromFile(File(filePath))
                    uris.add(uri)
                }
            }
        }

        var usrMsg = umsg
        // Records the owner and link name of the chosen application whenever the user allowed
        // access and is not anonymous.
        if (allowEditAccess && !isAnonymous) {
            usrMsg += "\n\n Edit Access Application: " +
                    (editAccessApplication.value?.appOwner ?: null) + " / " +
                    (editAccessApplication.value?.appLinkName ?: null)
        }

        logMessageToAppendDuringSubmit?.let {
            usrMsg += "\n" + it
        }

        // In sign-in error mode a valid email becomes the first line, ahead of the service line.
        if (isSignInError && isValidEmail()) {
            usrMsg = "Email: $email\n$usrMsg"
        }

        // The subject is "[<name> - Android] <title>", where the portal display name is used when
        // portalID is non-zero; for example, app name Sales and title Crash give "[Sales -
        // Android] Crash". Only this subject and the raw message are posted.
        if (ZOHOCreator.isCodeSignedApp() && !ZOHOCreator.isBookingsService) {
            val sb = StringBuilder()
            sb.append("[")
            if (ZOHOCreator.portalID != 0L) {
                sb.append(ZOHOCreator.portalAppDisplayName)
            } else {
                sb.append(ZOHOCreator.appDisplayName)
            }
            sb.append(" - Android] ")
            sb.append(title)
            val sendFeedbackMailURL: URLPair =
                FormAPI.V2.getSendFeedbackMailURL(sb.toString(), message)
            var response = ""
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    response = NetworkUtil.postURL(sendFeedbackMailURL.url, sendFeedbackMailURL.nvPair)
                    withContext(Dispatchers.Main) {submitStatus.value = 2}
                } catch (zce: ZCException) {
                    withContext(Dispatchers.Main) {submitStatus.value = 3}
                }
            }
        } else {
            // The full text, log flag, anonymity and attachments go to submitFeedback, which
            // reports back through statusCallback.
            ZOHOCreator.submitFeedback(
                activity, usrMsg, includeErrorLog.value ?: false, isAnonymous,
                uris, statusCallback
            )
        }
    }

    /**
     * An empty email is false without matching; otherwise the whole string must match Android's
     * email pattern.
     */
    fun isValidEmail(): Boolean {
        return if (email.isNotEmpty()) {
            Patterns.EMAIL_ADDRESS.matcher(email).matches()
        } else false
    }

    /**
     * Null entries are dropped and only category 1 apps are kept; on ZCException, appList is set
     * to null instead of an empty list, so observers can tell failure from no apps.
     */
    fun loadAppList() {
        CoroutineScope(Dispatchers.IO).launch {
            var applications: ArrayList<ZCApplication>? = ArrayList()
            try {
                applications?.addAll(ZOHOCreator.getApplicationList(true).filterNotNull().filter {
                    it.appCategory == 1
                })
            } catch (ignored: ZCException) {
                applications = null
            }

            withContext(Dispatchers.Main) {
                appList.value = applications
            }
        }
    }

    fun setEditAccessErrorCode(errorCode: Int) {

    }
}
