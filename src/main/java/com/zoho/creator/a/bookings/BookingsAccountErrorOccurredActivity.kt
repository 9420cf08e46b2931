/*
 * Shows an error page for a bookings account problem. On create it applies a theme, locks phones
 * (not tablets) to portrait and inflates the error layout. It then takes the exception passed by
 * intent key from the shared user-object store and hands it to MobileUtil to fill the page.
 */
package com.zoho.creator.a.bookings

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import com.zoho.bookings.a.R
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil

class BookingsAccountErrorOccurredActivity : ZCBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ZCBaseUtil.setTheme(10, this)
        if(!ZOHOCreator.isTablet(this)){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.bookings_appdetails_error_layout)
        showBookingsErrorPageUI()
    }

    private fun showBookingsErrorPageUI() {
        val bookingsHomeLayout = findViewById<View>(R.id.bookings_error_layout_container)
        val exceptionKey = intent.getStringExtra("ExceptionToHandle")
        var zcException: ZCException? = null
        // The exception is used only when the key exists and the stored object is a ZCException.
        // It is then removed so the store does not keep it; otherwise null is passed on.
        if (exceptionKey != null && ZCBaseUtil.getUserObject(exceptionKey) is ZCException) {
            zcException = ZCBaseUtil.getUserObject(exceptionKey) as ZCException
            ZCBaseUtil.removeUserObject(exceptionKey)
        }
        MobileUtil.updateErrorPageUIForBookings(bookingsHomeLayout, this, zcException)
    }
}
