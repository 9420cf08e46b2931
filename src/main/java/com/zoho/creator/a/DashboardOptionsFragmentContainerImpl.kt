/*
 * Gives the activity a minimal fragment container. It only sets the action bar title, returns no
 * location tracker and ignores header-layout configuration.
 */
package com.zoho.creator.a

import android.widget.TextView
import com.zoho.bookings.a.R
import com.zoho.creator.ui.base.MCLocation
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer

class DashboardOptionsFragmentContainerImpl(private val activity: ZCBaseActivity) : ZCFragmentContainer {

    override fun setTitleText(titleStr: String) {
        val headingLabel = activity.findViewById<TextView>(R.id.actionBarTitle)
        // Activities without an actionBarTitle view simply skip the title.
        if (headingLabel != null) {
            headingLabel.text = titleStr
        }
    }

    override fun requestLocationUpdates(locationListener: MCLocation.MCLocationListener, enable: Boolean): MCLocation? {
        return null
    }

    override fun configureContainerIfHeaderLayoutAvailable(enable: Boolean) {
    }

}
