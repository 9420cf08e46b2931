/*
 * Declares no members of its own and only nests the callback for dismissing the consent dialog.
 */
package com.zoho.creator.ui.base

/** The app's analytics helper, as the shared screens know it. */
interface CommonInterfaceForJAnalyticsUtil {

    /** Told when the analytics consent dialog is closed, whatever the choice. */
    interface AnalyticsUserConsentDialog {
        fun OnDismiss()
    }
}
