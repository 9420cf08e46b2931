/*
 * Supplies a custom recycler view with a footer row that holds a small progress bar and never
 * supplies a header. The footer view is inflated once in init and returned for every request. The
 * footer count reads the notification info on each call, so the spinner disappears once the last
 * page is reached.
 */
package com.zoho.creator.a.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerViewHeaderFooterHelper
import com.zoho.creator.framework.model.notification.ZCNotificationListInfo
import com.zoho.creator.ui.base.ZCBaseActivity

/**
 * notificationInfo is a var, so the caller can swap in newer paging info, and the next
 * getFooterCount call uses it.
 */
class NotificationAdapterFooterImpl(private val activity: ZCBaseActivity,private val recyclerView: RecyclerView,
                                    var notificationInfo: ZCNotificationListInfo
)
    :CustomRecyclerViewHeaderFooterHelper {

    private lateinit var footerLayout: View

    init {
        configure()
    }

    private fun configure() {
            // Inflating against recyclerView with attachToRoot false gives the view layout params.
            // Without a parent, layoutParams would be null and the width assignment below would
            // throw.
            footerLayout = LayoutInflater.from(activity).inflate(R.layout.layout_for_small_progressbar,recyclerView,false)
            footerLayout.visibility = View.VISIBLE
            footerLayout.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun getFooterCount(): Int
    {
        // When isLastReached is true there are no more notifications to load, so no spinner row is
        // shown.
        return if(notificationInfo.isLastReached){
            0
        } else{
            1
        }
    }

    override fun getHeaderCount(): Int {
        return 0;
    }

    override fun getView(
        itemType: CustomRecyclerViewHeaderFooterHelper.ItemType,
        viewType: Int
    ): View {
        // getViewType returns only 6001, so any other view type reaching here is unexpected and
        // throws.
        if (viewType == 6001) {
            return footerLayout
        }
        throw IllegalStateException()
    }

    override fun getViewType(
        itemType: CustomRecyclerViewHeaderFooterHelper.ItemType,
        position: Int
    ): Int {
        return 6001
    }

}
