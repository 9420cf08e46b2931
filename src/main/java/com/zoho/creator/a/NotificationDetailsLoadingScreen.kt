/*
 * Activity that receives a push notification in its intent, asks a view model to load that
 * notification's detail, and then routes the user onward. When the loaded detail is a report
 * notification with a preferred report list, it shows the notification as a card above a list of
 * reports to pick from. Otherwise it forwards straight to the detail's screen. onCreate reads the
 * extra, wires the views, and registers the observer before starting the fetch. The observer hands
 * a successful result to performActionsAfterNotificationDetailsFetched, and every forward goes
 * through startIntentForNotification, which also finishes this activity.
 */
package com.zoho.creator.a

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.zoho.bookings.a.R
import com.zoho.creator.a.dashboard.NotificationPreferredReportListAdapter
import com.zoho.creator.a.dashboard.adapters.NotificationListAdapter
import com.zoho.creator.a.utils.NotificationUtil
import com.zoho.creator.a.viewmodel.NotificationDetailsLoadingScreenViewModel
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.customviews.customrecyclerview.SwipeMenuLayout
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.ZCPushNotification
import com.zoho.creator.framework.model.notification.detail.base.AbstractReportNotification
import com.zoho.creator.framework.model.notification.detail.model.PreferredReport
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.common.observerOnce
import com.zoho.creator.ui.base.common.ResourceStatus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class NotificationDetailsLoadingScreen : ZCBaseActivity() {

    companion object {
        /**
         * Builds the launch intent; the notification travels under the "NOTIFICATION_OBJ" key,
         * which onCreate reads back, so the two keys must stay identical.
         */
        fun getIntent(context: Context,notification: ZCPushNotification): Intent {
            return	Intent(context, NotificationDetailsLoadingScreen::class.java).apply {
                putExtra("NOTIFICATION_OBJ", notification)
            }
        }
    }

    private lateinit var viewModel : NotificationDetailsLoadingScreenViewModel
    /**
     * Main-dispatcher scope handed to NotificationUtil.getCommentMentionImage when a mention's
     * sender image has to be fetched.
     */
    private val mainThreadScope = CoroutineScope(Dispatchers.Main)

    private lateinit var parentLayout : ViewGroup
    private lateinit var recyclerView : CustomRecyclerView
    /**
     * Filled in onCreate from the intent extra; later code dereferences it with !!, relying on
     * onCreate having returned before the fetch when the extra was not a ZCPushNotification.
     */
    private var notification: ZCPushNotification? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Global flags and theme are set before setContentView so the layout inflates with the
        // application's theme; the theme id falls back to 1 when there is no current application
        // or it has no theme color.
        ZOHOCreator.isAppMemoryNotCleared = true
        val applicationThemeId = ZOHOCreator.currentApplication?.getThemeColor()?:1
        ZCBaseUtil.setTheme(applicationThemeId, this)
        ZCTheme.layoutType = 1

        setContentView(R.layout.layout_for_notification_details_loading)

        // A missing extra, or one of another Parcelable type, makes onCreate return here: the view
        // model and views stay uninitialised, no fetch starts and only the bare layout is shown.
        notification = when (val notificationObj = intent.getParcelableExtra<Parcelable>("NOTIFICATION_OBJ")) {
            is ZCPushNotification -> notificationObj
            else -> {
                return
            }
        }

        viewModel = ViewModelProvider(this)[NotificationDetailsLoadingScreenViewModel::class.java]

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        ZCBaseUtil.setTitleBarFromTheme(this, toolbar,
            1, getString(R.string.appsettings_label_notification))

        parentLayout = findViewById(R.id.notification_details_screen_parent_layout)
        recyclerView = findViewById(R.id.notification_details_screen_recyclerview)
        val reportOptionsParentLayout = findViewById<LinearLayout>(R.id.notification_details_screen_report_options_parent_layout)

        reportOptionsParentLayout.background = ZCBaseUtilKt.getDrawableWithDarkModeSupport(
            this,
            R.drawable.round_corner_4dp,
            R.color.nine_percent_white
        )

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        FontIconDrawable(
            this,
            getString(R.string.icon_search),
            16,
            ContextCompat.getColor(
                this,
                R.color.dashboard_notification_item_search_icon_color
            )
        )

        // Observers are attached before the fetch starts, so the states the fetch posts reach the
        // observer.
        addObservers()

        // The async properties name the progress bar and network-error layouts used while this
        // fetch runs, with fallbackToScreenResource switched off.
        viewModel.fetchNotificationDetails(notification!!, asyncProperties(viewModel) {
            progressbarId = R.id.relativelayout_progressbar
            networkErrorId = R.id.networkerrorlayout
            fallbackToScreenResource = false
        })

    }

    private fun addObservers() {
        // Every emitted resource first goes through the default screen handling on parentLayout.
        // Only a SUCCESS resource moves on, and its data is assumed non-null at that point.
        viewModel.notificationDetailLiveData.observe(this, {

            ZCBaseUtilKt.doDefaultScreenHandlingForResource(this, parentLayout, it, null)

            if (it.status == ResourceStatus.SUCCESS) {

                performActionsAfterNotificationDetailsFetched(notification!!,it.data!!)

            }
        })
    }

    /**
     * The first call creates the adapter with an 8 dp horizontal margin and a click listener bound
     * to that call's detail. Later calls only replace the items, so the listener keeps the detail
     * from the first call.
     */
    private fun setItemsToAdapter(detail: ZCAbstractNotificationDetail, preferredReportList: List<PreferredReport>) {
        var adapter: NotificationPreferredReportListAdapter? = recyclerView.adapter as? NotificationPreferredReportListAdapter
        if (adapter == null) {
            adapter = NotificationPreferredReportListAdapter(this, preferredReportList)
            adapter.setMarginHorizontal(ZCBaseUtil.dp2px(8, this))
            adapter.setOnItemClickedListener {
                (detail as AbstractReportNotification).compLinkName = it.linkName
                // A tap copies the chosen report's linkName into the detail's compLinkName before
                // forwarding. Forwarding also closes this screen.
                startIntentForNotification(detail)
            }
            recyclerView.adapter = adapter
        } else {
            adapter.setItems(preferredReportList)
        }
    }

    private fun performActionsAfterNotificationDetailsFetched(notification: ZCPushNotification, abstractNotificationDetail: ZCAbstractNotificationDetail) {

        // Report notifications with several preferred reports let the user pick one first
        if(abstractNotificationDetail is AbstractReportNotification) {
            // Any non-null list, even an empty one, takes the chooser path. An empty list shows
            // the card with no reports under it, while a null list falls through to direct
            // forwarding.
            if(abstractNotificationDetail.preferredReportList != null) {
                findViewById<View>(R.id.notification_details_screen_report_choose_layout).visibility = View.VISIBLE
                // The push notification's inner notification is assumed non-null whenever the
                // chooser is shown.
                bindDataToNotification(notification.notification!!)
                setItemsToAdapter(abstractNotificationDetail, abstractNotificationDetail.preferredReportList!!)
                return
            }

        }

        // Reached for non-report details and for report details without a preferred list, so these
        // never show the chooser.
        startIntentForNotification(abstractNotificationDetail)

    }

    private fun startIntentForNotification(notification: ZCAbstractNotificationDetail) {
        NotificationUtil.startIntentForNotification(this, notification, null)
        // Finishing right after the start keeps this loading screen out of the back stack.
        finish()
    }

    private fun bindDataToNotification(notification: ZCNotification) {

        val timeStamp = notification.timeStamp
        // Both formats use 12-hour time with an AM/PM marker. The first adds day and month and
        // separates hour and minute with a dot; the second has only hour and minute, separated by
        // a colon. getDateString receives them in this order together with currentTime.
        val dateFormatIfWithInOneDay = SimpleDateFormat("dd MMM, hh.mm a", Locale.getDefault())
        val dateFormatIfMoreThanOneDay = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val currentTime = NotificationListAdapter.getCurrentTime()


        val swipeMenuLayout = findViewById<SwipeMenuLayout>(R.id.notification_details_screen_item_layout)
        val notificationItemContentLayout = findViewById<LinearLayout>(R.id.notification_list_item_content_layout)

        val notificationListItemImageParentLayout = findViewById<LinearLayout>(R.id.notification_list_item_image_parent_layout)
        val notificationListItemImageView = findViewById<ImageView>(R.id.notification_list_item_image_imageview)
        val notificationListItemImageTextView = findViewById<ZCCustomTextView>(R.id.notification_list_item_image_as_text)
        val notificationListItemTitleTextView = findViewById<ZCCustomTextView>(R.id.notification_list_item_title_textview)
        val notificationListItemMessageTextView: ZCCustomTextView = findViewById(R.id.notification_list_item_message_textview)
        val notificationListItemTimeTextView: ZCCustomTextView = findViewById(R.id.notification_list_item_notification_time_textview)
        val notificationListItemSeparatorView: View = findViewById(R.id.notification_list_item_dot_separator)
        val notificationListItemEnvironmentTextView: ZCCustomTextView = findViewById(R.id.notification_list_item_environment_text_view)

        swipeMenuLayout.setRadius(ZCBaseUtil.dp2pxFloat(4,this))

        swipeMenuLayout.background = ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(
            this,
            R.color.card_bg,
            R.color.nine_percent_white
        )

        // timeStamp is read as epoch milliseconds, since it goes straight into Date(long).
        val calendar = Date(timeStamp)

        // With a title, the title is semi-bold and the message appears below it only when
        // non-empty. Without a title, the message moves into the title slot in normal style and
        // the message view is hidden.
        if (!notification.title.isNullOrEmpty()) {
            notificationListItemTitleTextView.text = notification.title
            notificationListItemTitleTextView.setTextStyle(ZCCustomTextStyle.SEMI_BOLD)

            if (!notification.message.isNullOrEmpty()) {
                notificationListItemMessageTextView.text = notification.message
                notificationListItemMessageTextView.visibility = View.VISIBLE
            } else {
                notificationListItemMessageTextView.visibility = View.GONE
            }
        } else {
            notificationListItemTitleTextView.text = notification.message
            notificationListItemTitleTextView.setTextStyle(ZCCustomTextStyle.NORMAL)
            notificationListItemMessageTextView.visibility = View.GONE
        }

        notificationListItemTimeTextView.text = NotificationListAdapter.getDateString(this, currentTime, calendar, dateFormatIfWithInOneDay, dateFormatIfMoreThanOneDay)

        // The environment label and its dot separator appear only for non-production
        // notifications.
        if (notification.environment == ZCEnvironment.PRODUCTION) {
            notificationListItemSeparatorView.visibility = View.GONE
            notificationListItemEnvironmentTextView.visibility = View.GONE
        } else {
            notificationListItemSeparatorView.visibility = View.VISIBLE
            notificationListItemEnvironmentTextView.visibility = View.VISIBLE
            notificationListItemEnvironmentTextView.text = NotificationListAdapter.getStringForEnvironment(this, notification.environment)
        }

        notificationListItemImageTextView.typeface = TypefaceManager.getInstance().getFontIconTypeface(this)

        // This green fill is only a starting color: setIcon recolors it per category, and it casts
        // the parent's background to GradientDrawable. The background must therefore be assigned
        // as a GradientDrawable before setIcon runs.
        val bgDrawable = GradientDrawable()
        bgDrawable.setColor(Color.parseColor("#21B45B"))
        bgDrawable.cornerRadius = ZCBaseUtil.dp2pxFloat(10.0f, this)

        notificationListItemImageParentLayout.background = bgDrawable
        notificationListItemImageParentLayout.clipToOutline = true

        setIcon(notification, notificationListItemImageParentLayout, notificationListItemImageView, notificationListItemImageTextView)
    }

    fun setIcon(
        notification: ZCNotification,
        iconParentLayout: LinearLayout,
        iconImageView: ImageView,
        iconTextView: ZCCustomTextView
    ) {
        // Both icon views start hidden, and a helper reveals one of them. During an asynchronous
        // mention-image load, neither view is visible until the callback arrives.
        iconTextView.visibility = View.GONE
        iconImageView.visibility = View.GONE

        iconTextView.setTextColor(
            NotificationUtil.getIconFgColorForNotification(
                this,
                notification.category
            )
        )

        val bgColorDrawable: GradientDrawable = iconParentLayout.background as GradientDrawable
        bgColorDrawable.setColor(NotificationUtil.getIconBgColorForNotification(this, notification.category))

        // For record mentions with a sender, a cached bitmap keyed by notifiedBy.toString() is
        // used at once. On a cache miss the image is loaded and observed once; a null result falls
        // back to the category's font icon. All other notifications go straight to the font icon.
        if (notification.category == ZCNotificationCategory.RECORD_MENTIONS && notification.notifiedBy != null) {
            // Mentions show the sender's image, falling back to the category icon
            NotificationUtil.getBitmapToCache(notification.notifiedBy.toString())?.let { setBitmapToImage(iconImageView, it) } ?: run {
                NotificationUtil.getCommentMentionImage(mainThreadScope, notification.notifiedBy!!).observerOnce(this) { bitmap ->
                    bitmap?.let { setBitmapToImage(iconImageView, it) } ?: run { setFontIconToView(iconTextView, notification.category) }
                }
            }
        } else {
            setFontIconToView(iconTextView, notification.category)
        }
    }

    private fun setFontIconToView(iconTextView: ZCCustomTextView, category: ZCNotificationCategory?) {
        // A null category leaves the text null, yet the view is still made visible.
        iconTextView.text = category?.let { NotificationUtil.getFontIconForNotification(this, it) }
        iconTextView.visibility = View.VISIBLE
    }

    private fun setBitmapToImage(iconImageView: ImageView, bitmap: Bitmap) {
        iconImageView.setImageBitmap(bitmap)
        iconImageView.visibility = View.VISIBLE
    }

}
