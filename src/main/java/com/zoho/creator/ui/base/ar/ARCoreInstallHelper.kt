/*
 * A caller starts the request. An INSTALLED result reports success at once, while
 * INSTALL_REQUESTED registers this helper as a lifecycle observer and sets a flag. The next
 * onResume clears the flag and asks ARCore again with userRequestedInstall false, and this repeats
 * until INSTALLED or an exception.
 */
package com.zoho.creator.ui.base.ar

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.ar.core.ArCoreApk

/**
 * Asks ARCore to install or update itself. The install screen pauses the app, so the request is
 * checked again each time the owner resumes until ARCore is installed or the request fails.
 */
class ARCoreInstallHelper(
    private val activity: Activity,
    private val lifecycleOwner: LifecycleOwner,
    private val listener: ARCoreInstallListener
) : DefaultLifecycleObserver {

    interface ARCoreInstallListener {
        fun onARCoreInstalled()
        fun onARCoreInstallFailed()
    }

    /**
     * Set once the install screen was asked for, so only the resume after it checks again.
     */
    private var installRequested = false

    fun startARCoreInstallRequest() {
        requestInstall(true)
    }

    /**
     * A resume that does not follow an install request does nothing. The flag is cleared before
     * asking again, so each request gets exactly one recheck.
     */
    override fun onResume(owner: LifecycleOwner) {
        if (installRequested) {
            installRequested = false
            requestInstall(false)
        }
    }

    private fun requestInstall(userRequestedInstall: Boolean) {
        try {
            when (ArCoreApk.getInstance().requestInstall(activity, userRequestedInstall)) {
                ArCoreApk.InstallStatus.INSTALLED -> {
                    lifecycleOwner.lifecycle.removeObserver(this)
                    listener.onARCoreInstalled()
                }
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    // Adding an observer to a resumed owner calls onResume at once, before the flag
                    // is set, so that call does nothing.
                    lifecycleOwner.lifecycle.addObserver(this)
                    installRequested = true
                }
            }
        } catch (e: Exception) {
            // Any exception ends the flow: the observer is dropped so no later resume retries, and
            // then the failure is reported.
            lifecycleOwner.lifecycle.removeObserver(this)
            listener.onARCoreInstallFailed()
        }
    }
}
