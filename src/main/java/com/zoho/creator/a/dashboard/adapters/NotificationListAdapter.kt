package com.zoho.creator.a.dashboard.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import com.zoho.bookings.a.R
import com.zoho.creator.a.notification.util.NotificationAdapterDiffUtil
import com.zoho.creator.a.utils.NotificationUtil
import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.customviews.customrecyclerview.SwipeMenuLayout
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuItemImpl
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuItem
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuView
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.ZCNotificationListInfo
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.common.observerOnce
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Shows notifications in up to two pinned-header sections: key 0 for items from today and key 1
 * for everything older. Key 0 indexes headerNames[0] and key 1 indexes headerNames[1], so the
 * section keys and the header order must stay in step.
 */
class NotificationListAdapter(private val activity: ZCBaseActivity, private var notificationInfo: ZCNotificationListInfo, private val lifecycleOwner : LifecycleOwner) : AbstractSectionBaseAdapter<CustomBaseViewHolder, Int, ZCNotification>() {
    private val inflater: LayoutInflater
    private val toDateFormat: DateFormat
    private val todayDateFormat: SimpleDateFormat
    /**
     * Taken once when the adapter is built. Rows bound later still compare against this moment,
     * not the current clock.
     */
    private val todayDate = getCurrentTime()
    private val headerNames = mutableListOf<String>()
    private var keyList: MutableList<Int> = mutableListOf()
    /**
     * Maps each section key to its rows. Filled only by calculateSection, so the order of keys is
     * the order in which sections were first met.
     */
    private var sectionBasedNotificationList =  linkedMapOf<Int, MutableList<ZCNotification>>()



    var containerHelper : NotificationAdapterContainerHelper? = null
    var itemClickListener : OnItemClickListener? = null

    init {
        inflater = LayoutInflater.from(activity)
        SimpleDateFormat("E MMM dd hh:mm:ss z yyyy", Locale.ENGLISH)
        toDateFormat = SimpleDateFormat("dd MMM, hh.mm a", Locale.getDefault())
        todayDateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
        headerNames.add(activity.resources.getString(R.string.ui_label_today))
        headerNames.add(activity.resources.getString(R.string.ui_label_older))
        calculateKeyList()
    }

    /**
     * Rebuilds the sections and keyList from notificationInfo. An empty notification list leaves
     * both empty, and the adapter then has no sections.
     */
    private fun calculateKeyList() {
        sectionBasedNotificationList = calculateSection(notificationInfo.notifications)
        keyList.clear()
        // When both sections exist, 0 is forced ahead of 1 whatever order the map holds. With a
        // single section, its own key is used, so keyList may be just [1].
        if (sectionBasedNotificationList.keys.size == 2) {
            keyList.add(0)
            keyList.add(1)
        } else {
            keyList.addAll(sectionBasedNotificationList.keys)
        }
    }

    /**
     * The current lastReached has to be read before it is overwritten. The diff needs the old
     * value to know whether a loading row was on screen before.
     */
    fun addItemsToAdapter(notificationInfo : ZCNotificationListInfo){
        val lastReached = this.notificationInfo.isLastReached
        this.notificationInfo.isLastReached = notificationInfo.isLastReached
        // New pages are appended to the existing list. calculateSection expects the combined list
        // to stay ordered newest first.
        this.notificationInfo.notifications.addAll(notificationInfo.notifications)
        dispatchUpdates(lastReached,notificationInfo.isLastReached)
    }

    /**
     * Replaces the whole data set, but still diffs against the sections currently shown.
     */
    fun setItemsToAdapter(notificationInfo: ZCNotificationListInfo){
        val lastReached = this.notificationInfo.isLastReached
        this.notificationInfo = notificationInfo
        dispatchUpdates(lastReached,notificationInfo.isLastReached)
    }

    /**
     * The diff needs both the old and the new state at once. So the new sections are built in
     * locals, the diff is computed, and only then are the fields swapped before dispatching.
     * Assigning the fields first would make the diff compare the new state with itself. Passing
     * !lastReached tells the diff callback whether a trailing loading row exists in each state.
     */
    private fun dispatchUpdates(wasLastReached: Boolean, isLastReached: Boolean) {
        val notifications: MutableList<ZCNotification> = notificationInfo.notifications

        val sectionBasedNotificationList = calculateSection(notifications)
        val calculatedKeyList = mutableListOf<Int>()

        if (sectionBasedNotificationList.keys.size == 2) {
            calculatedKeyList.add(0)
            calculatedKeyList.add(1)
        } else {
            calculatedKeyList.addAll(sectionBasedNotificationList.keys)
        }

        val diffUtil = DiffUtil.calculateDiff(
            NotificationAdapterDiffUtil(
                keyList,
                this.sectionBasedNotificationList,
                !wasLastReached,
                calculatedKeyList,
                sectionBasedNotificationList,
                !isLastReached
            )
        )

        keyList = calculatedKeyList
        this.sectionBasedNotificationList =  sectionBasedNotificationList

        diffUtil.dispatchUpdatesTo(this)
    }


    override fun getSectionCount(): Int {
        return keyList.size
    }

    override fun getItemCountForSection(section: Int): Int {
        // Every key in keyList is expected to be present in the map, so the !! fails only if the
        // two get out of step.
        return sectionBasedNotificationList[keyList[section]]!!.size
    }

    fun getSection(section: Int): Int {
        return keyList[section]
    }

    fun getItem(section: Int, position: Int): ZCNotification {
        return sectionBasedNotificationList[getSection(section)]!![position]
    }

    override fun onCreateViewHolderForSection(parent: ViewGroup, sectionViewType: Int): CustomBaseViewHolderWithoutSwipe {
        val headerView: View = inflater.inflate(R.layout.notification_list_header_layout, parent, false)
        return SectionViewHolder(headerView).apply {
            sectionNameTextView= headerView.findViewById(R.id.notification_list_header_title_textview)
        }
    }


    override fun onCreateViewHolderForItem(parent: ViewGroup, itemViewType: Int): CustomBaseViewHolder {
        val view: View = inflater.inflate(R.layout.notification_list_item_layout, parent, false)
        val v= view as SwipeMenuLayout
        val viewHolder= ItemViewHolder(view, v).apply {
            // init content view.
            contentLayout=view.findViewById(R.id.notification_list_item_content_layout)
            iconParentLayout=view.findViewById(R.id.notification_list_item_image_parent_layout)
            iconImageView=view.findViewById(R.id.notification_list_item_image_imageview)
            iconTextView=view.findViewById(R.id.notification_list_item_image_as_text)
            title=view.findViewById(R.id.notification_list_item_title_textview)
            message=view.findViewById(R.id.notification_list_item_message_textview)
            timeStampTxt=view.findViewById(R.id.notification_list_item_notification_time_textview)
            environmentSepDotView = view.findViewById(R.id.notification_list_item_dot_separator)
            environmentText = view.findViewById(R.id.notification_list_item_environment_text_view)
        }

        viewHolder.iconTextView.setTypeface(TypefaceManager.getInstance().getFontIconTypeface(activity))
        viewHolder.mSwipeMenuLayout?.elevation = 0f
        viewHolder.mSwipeMenuLayout?.cardElevation = 0f
        val bgDrawable = GradientDrawable()
        bgDrawable.setColor(
            NotificationUtil.getIconBgColorForNotification(
                activity,
                ZCNotificationCategory.UNKNOWN
            )
        );
        bgDrawable.cornerRadius = ZCBaseUtil.dp2pxFloat(10f,activity)
        viewHolder.iconParentLayout.setBackground(bgDrawable)
        viewHolder.iconParentLayout.setClipToOutline(true)

        viewHolder.mSwipeMenuLayout?.setOnSwipeMenuStateChangeListener(object : SwipeMenuLayout.OnSwipeMenuStateChangeListener {
            override fun onSwipeMenuStateChanged(swipeMenuState: Int) {
                viewHolder.setShadowAndBg(swipeMenuState != 1)
            }

            override fun onSwiped(swipedMenuState: Int) {
            }
        })

        return viewHolder
    }



    override fun onBindViewHolderForSection(holder: CustomBaseViewHolder, section: Int) {
        val sectionHolder = holder as SectionViewHolder
        val sectionName = getSection(section)
        sectionHolder.sectionNameTextView.setText(headerNames.get(sectionName))
    }


    /**
     * The click handlers pass adapterPosition. It counts header rows too, which is why
     * removeNotification can treat position - 1 as the header.
     */
    override fun onBindViewHolderForItem(holder: CustomBaseViewHolder, section: Int, position: Int) {
        val viewHolder = holder as ItemViewHolder
        val sectionInfo = getSection(section)
        val item = getItem(section, position)
        setDataToItemViewHolder(viewHolder, sectionInfo, item)
        viewHolder.itemView.setOnClickListener{
            itemClickListener?.onItemClick(viewHolder.adapterPosition, sectionInfo, item)
        }
    }

    companion object {
        private const val POSITION_READ_UN_READ = 1
        private const val POSITION_CLEAR = 2

        /**
         * Returns an empty string for a null notification date, and the plain Date text when today
         * is null. The day test compares calendar days, so only a notification on the same
         * calendar day as today shows "Today at" with the time. Any other day uses the dated
         * format.
         */
        fun getDateString(context:Context,today: Date?, notificationDate: Date?, toDateFormat: DateFormat, todayDateFormat: DateFormat): String {
            if (notificationDate == null) {
                return ""
            }
            if (today == null) {
                return notificationDate.toString()
            }
            try {
                val todayCal = Calendar.getInstance().apply { time = today }
                val notificationCal = Calendar.getInstance().apply { time = notificationDate }
                return if (ZCBaseUtilKt.isSameDay(todayCal, notificationCal)) context.resources.getString(R.string.recordlisting_customsearch_label_today) + " " + context.resources.getString(R.string.ui_label_at) + " " + todayDateFormat.format(notificationDate) else {
                    toDateFormat.format(notificationDate)
                }
            } catch (e: ParseException) {
                Log.e("Notification Adapter", e.message?:"")
                return notificationDate.toString()
            }
        }

        fun getCurrentTime(): Date {
            return  Date(System.currentTimeMillis())
        }
        /**
         * Returns an empty string for null or for any environment not listed.
         */
        fun getStringForEnvironment(context: Context, mEnvironment: ZCEnvironment?): String {
            var envText = ""
            when (mEnvironment) {
                ZCEnvironment.DEVELOPMENT -> envText = context.getString(R.string.ui_label_environment_development)
                ZCEnvironment.STAGE -> envText = context.getString(R.string.ui_label_environment_stage)
                ZCEnvironment.PRODUCTION -> envText = context.getString(R.string.ui_label_environment_production)
                else -> {}
            }
            return envText
        }

        /**
         * Splits the list into today (0) and older (1) by calendar day. It relies on the list
         * being sorted newest first. At the first older item, all the remaining items are copied
         * into section 1 without checking them, and the loop stops. For example, with [today,
         * today, yesterday, today], section 0 gets two items and section 1 gets the last two.
         * index is advanced before the subList call, so the subList starts just after the item
         * that was already added.
         */
        private fun calculateSection(notificationList: MutableList<ZCNotification>): LinkedHashMap<Int, MutableList<ZCNotification>> {
            val sectionWiseList =  LinkedHashMap<Int, MutableList<ZCNotification>>()

            val calObj = Calendar.getInstance()
            val currentDate = Calendar.getInstance()
            val iterator = notificationList.iterator()
            var index = 0
            while (iterator.hasNext()) {
                val notification = iterator.next()
                index++
                try {
                    // One Calendar is reused for every item to avoid creating a new instance per
                    // row.
                    calObj.timeInMillis = notification.timeStamp
                } catch (e: ParseException) {
                    Log.e("Notification Adapter", e.message?:"")
                }
                val section = if (!ZCBaseUtilKt.isSameDay(currentDate, calObj)) 1 else 0
                val listInfo = sectionWiseList.getOrPut(section) { mutableListOf() }
                listInfo.add(notification)
                if (section == 1) {
                    // Since the list is sorted based on date, take one entry and add all the remaining.
                    val iterable = notificationList.subList(index, notificationList.size)
                    listInfo.addAll(iterable)
                    break
                }
            }
            return sectionWiseList
        }
    }

    private class SectionViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        lateinit var sectionNameTextView: ZCCustomTextView
    }


    class ItemViewHolder(itemView: View, swipeMenuLayout: SwipeMenuLayout) : CustomBaseViewHolder(itemView, swipeMenuLayout) {

        lateinit var contentLayout: LinearLayout
        lateinit var iconParentLayout: LinearLayout
        lateinit var iconTextView: ZCCustomTextView
        lateinit var iconImageView: ImageView
        lateinit var title: ZCCustomTextView
        lateinit var message: ZCCustomTextView
        lateinit var timeStampTxt: ZCCustomTextView
        lateinit var environmentSepDotView: View
        lateinit var environmentText: ZCCustomTextView

        private fun initSwipeMenuLayout() {
            val swipeMenuLayout= mSwipeMenuLayout?: return
            // The swipe layout is expected to always have a right menu view. The data objects set
            // here are the values matched in the swipe click handler in setDataToItemViewHolder.
            val rightMenuLayout = swipeMenuLayout.mRightMenuLayout!!
            rightMenuLayout.setSwipeType(2)
            swipeMenuLayout.setMaxSwipeForSwipeMenuView(ZCBaseUtil.dp2pxFloat(195,itemView.getContext()))
            rightMenuLayout.findViewById<SwipeMenuItemImpl>(R.id.notification_list_item_mark_read_unread_view).setDataObj(POSITION_READ_UN_READ)
            rightMenuLayout.findViewById<SwipeMenuItemImpl>(R.id.notification_list_item_clear_view).setDataObj(POSITION_CLEAR)
        }

        /**
         * Recolours and relabels the read/unread action on each bind because holders are reused. A
         * read item offers "mark as unread" and an unread item offers "mark as read".
         */
        fun configureSwipeMenuLayoutForNotification(notification: ZCNotification) {
            val menuLayout = mSwipeMenuLayout!!
            val rightMenuLayout = menuLayout.mRightMenuLayout!!
            val readUnReadTwMenuItem = rightMenuLayout.findViewById<SwipeMenuItemImpl>(R.id.notification_list_item_mark_read_unread_view)
            if (notification.isRead) {
                readUnReadTwMenuItem.setBackground(
                    ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(
                        itemView.context,
                        R.color.black,
                        R.color.twenty_percent_white
                    )
                )
                readUnReadTwMenuItem.textView.setText(this.itemView.context.resources.getString(R.string.notificationscreen_label_mark_as_un_read))
            } else {
                readUnReadTwMenuItem.setBackground(ColorDrawable(ContextCompat.getColor(this.itemView.context, R.color.default_creator_theme_color)))
                readUnReadTwMenuItem.textView.setText(this.itemView.context.resources.getString(R.string.notificationscreen_label_mark_as_read))
            }
        }

        /**
         * Called when the swipe menu opens or closes. Rounds all four corners while the menu is
         * open and squares them when it closes. cornerRadii takes eight values, an x and y radius
         * for each corner, so 12dp is repeated eight times.
         */
        fun setShadowAndBg(isNeedShadow: Boolean) {
            var bgDrawable = contentLayout.background
            if (bgDrawable == null) {
                bgDrawable = GradientDrawable()
            }
            if (isNeedShadow) {
                val totalMargin = ZCBaseUtil.dp2pxFloat(12,itemView.context)
                val radiusArray = floatArrayOf(totalMargin, totalMargin, totalMargin, totalMargin, totalMargin, totalMargin, totalMargin, totalMargin)
                (bgDrawable as GradientDrawable).cornerRadii = radiusArray
            } else {
                (bgDrawable as GradientDrawable).cornerRadius = 0f
                contentLayout.background = bgDrawable
            }
        }

        /**
         * The cast relies on onCreateViewHolderForItem having given iconParentLayout a
         * GradientDrawable background. Only the colour is updated here, so the shape and corner
         * radius are kept. Returns false only for a mention whose sender bitmap is not in the
         * cache. That tells the caller to start an asynchronous load.
         */
        fun setIcon(notification: ZCNotification): Boolean {
            iconTextView.setVisibility(View.GONE)
            iconImageView.setVisibility(View.GONE)
            val drawable = iconParentLayout.getBackground() as GradientDrawable
            drawable.setColor(NotificationUtil.getIconBgColorForNotification(itemView.context,notification.category))
            if(notification.category==ZCNotificationCategory.RECORD_MENTIONS && notification.notifiedBy !=null){
                val commentImageBitmap = NotificationUtil.getBitmapToCache(notification.notifiedBy.toString())
                return this.setImageBitmap(commentImageBitmap)
            }

            iconTextView.setText(NotificationUtil.getFontIconForNotification(itemView.context,notification.category))
            iconTextView.setTextColor(NotificationUtil.getIconFgColorForNotification(itemView.context, notification.category))
            iconTextView.setVisibility(View.VISIBLE)
            return true
        }

        /**
         * A null bitmap falls back to the mention font icon and returns false. Returns true only
         * when the image is actually shown.
         */
        fun setImageBitmap(bitmap: Bitmap?) : Boolean{
            if (bitmap != null) {
                iconImageView.setImageBitmap(bitmap)
                iconImageView.setVisibility(View.VISIBLE)
                iconTextView.setVisibility(View.GONE)
                return true
            } else {
                iconImageView.setVisibility(View.GONE)
                iconTextView.setVisibility(View.VISIBLE)
                iconTextView.setText(NotificationUtil.getFontIconForNotification(itemView.context, ZCNotificationCategory.RECORD_MENTIONS))
                iconTextView.setTextColor(NotificationUtil.getIconFgColorForNotification(itemView.context, ZCNotificationCategory.RECORD_MENTIONS))
            }
            return false
        }

        init {
            initSwipeMenuLayout()
        }

        override fun isLeftSwipeMenuExists(): Boolean {
            return true
        }

        override fun isRightSwipeMenuExists(): Boolean {
            return false
        }

        override fun isDragEnabled(): Boolean {
            return false
        }
    }

    /**
     * Every view touched here is set on both branches because the holder may still carry the state
     * of an earlier row.
     */
    fun setDataToItemViewHolder(viewHolder : ItemViewHolder, sectionInfo : Int, notification: ZCNotification) {
        val date = Date(notification.timeStamp)

        val notificationTitle: String? = notification.title?.toString()

        // With no title, the message moves into the title view in normal weight, and the second
        // line is hidden.
        if (!notificationTitle.isNullOrEmpty()) {
            viewHolder.title.setText(notification.title)
            viewHolder.title.setTextStyle(ZCCustomTextStyle.SEMI_BOLD)

            val notificationMessage: String? = notification.message?.toString()
            if (!notificationMessage.isNullOrEmpty()) {
                viewHolder.message.setText(notification.message)
                viewHolder.message.setVisibility(View.VISIBLE)
            } else {
                viewHolder.message.setVisibility(View.GONE)
            }
        } else {
            viewHolder.title.setText(notification.message)
            viewHolder.title.setTextStyle(ZCCustomTextStyle.NORMAL)
            viewHolder.message.setVisibility(View.GONE)
        }
        viewHolder.timeStampTxt.setText(getDateString(activity,todayDate, date, toDateFormat, todayDateFormat))

        // Only non-production environments get the dot and the environment label.
        if (notification.environment == ZCEnvironment.PRODUCTION) {
            viewHolder.environmentSepDotView.setVisibility(View.GONE)
            viewHolder.environmentText.setVisibility(View.GONE)
        } else {
            viewHolder.environmentSepDotView.setVisibility(View.VISIBLE)
            viewHolder.environmentText.setVisibility(View.VISIBLE)
            viewHolder.environmentText.setText(getStringForEnvironment(activity,notification.environment))
        }

        if (notification.isRead) {
            val bgDrawable = GradientDrawable()
            bgDrawable.setColor(ContextCompat.getColor(activity,R.color.dashboard_screen_bg_color))
            viewHolder.contentLayout.setBackground(bgDrawable)

            viewHolder.mSwipeMenuLayout!!.setBackground(ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(activity,R.color.black,R.color.twenty_percent_white))
        } else {

           val bgDrawable = GradientDrawable()
            bgDrawable.setColor(ContextCompat.getColor(activity,R.color.dashboard_screen_bg_color))

            // The unread background is the screen background colour tinted with the selection
            // colour. The tint's alpha comes from a dimen resource.
            val color = ContextCompat.getColor(activity,R.color.dashboard_notification_item_selection_color)
            val floatNumber = ResourcesCompat.getFloat(activity.resources,R.dimen.dashboard_notification_selection_bg_alpha);

            val drawable = bgDrawable
            val finalColor = ZCBaseUtilKt.setAlphaToColor(color,floatNumber)

            ZCBaseUtilKt.applyTintUsingColorInt(drawable,finalColor)

            viewHolder.contentLayout.setBackground(bgDrawable)

            viewHolder.mSwipeMenuLayout!!.setBackground(ColorDrawable(ContextCompat.getColor(activity,R.color.default_creator_theme_color)))
        }

        viewHolder.configureSwipeMenuLayoutForNotification(notification)

        val isImageBitmapSet = viewHolder.setIcon(notification)

        val rightMenuLayout = viewHolder.mSwipeMenuLayout!!.mRightMenuLayout!!
        // A listener is registered on every bind so that it captures the notification for this row
        // and not an earlier one.
        rightMenuLayout.registerSwipeMenuItemClickListener(object :
            SwipeMenuView.OnSwipeMenuViewClick {
            override fun onSwipeMenuItemClick(swipeMenuView: SwipeMenuView, swipeMenuItem: SwipeMenuItem<*>) {
                when (swipeMenuItem.data as Int) {
                     POSITION_READ_UN_READ ->
                    {
                        itemClickListener?.markReadUnReadClicked(viewHolder.adapterPosition, sectionInfo, notification)
                    }

                    POSITION_CLEAR -> itemClickListener?.onClearClicked(viewHolder.adapterPosition, sectionInfo, notification)
                }
            }
        })
        // Fetching happens only when the cache missed and a helper has been set. The position is
        // captured now so the callback can tell whether the holder was rebound before the image
        // arrived.
        if (!isImageBitmapSet && notification.category == ZCNotificationCategory.RECORD_MENTIONS && notification.notifiedBy != null) {
            val position = viewHolder.adapterPosition
           val commentImage: LiveData<Bitmap>? = containerHelper?.getCommentImage(notification.notifiedBy!!)
            commentImage?.observerOnce(lifecycleOwner) { bitmap ->
                // The holder may have been recycled for another row while the image loaded.
                if (position == viewHolder.adapterPosition) {
                    viewHolder.setImageBitmap(bitmap)
                }
            }
        }
    }

    /**
     * The position must be the row's absolute adapter position. If the section becomes empty, its
     * key is dropped from keyList, and the header is assumed to sit directly above the removed row
     * at position - 1. The item row is reported as removed before the header, so position - 1
     * still refers to the header.
     */
    fun removeNotification(position: Int, sectionInfo : Int, notification : ZCNotification) {
        notificationInfo.notifications.remove(notification)
        val list = this.sectionBasedNotificationList[sectionInfo]
        list!!.remove(notification)
        var isSectionRemoved = false
        if (list.size == 0) {
            this.keyList.remove(sectionInfo)
            isSectionRemoved = true
        }
        notifyItemRemoved(position)
        if (isSectionRemoved) {
            notifyItemRemoved(position - 1)
        }
    }


    override fun getShouldPinHeader(): Boolean {
        return true
    }

    override fun isSectionBasedAdapter(): Boolean {
        return true
    }

    /**
     * Every callback receives the adapter position, the section key (0 or 1) and the notification
     * it concerns.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int, sectionInfo : Int, notification: ZCNotification)
        fun markReadUnReadClicked(position: Int, sectionInfo : Int, notification: ZCNotification)
        fun onClearClicked(position: Int, sectionInfo : Int, notification: ZCNotification)
    }

    interface NotificationAdapterContainerHelper{
        fun getCommentImage(notifiedBy: Long) : LiveData<Bitmap>?
    }
}
