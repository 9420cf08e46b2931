/*
 * Helpers for notification screens: a process-wide in-memory bitmap cache keyed by user id,
 * profile-image loading that fills that cache, routing from a notification detail to the screen
 * that shows it, per-category icon glyphs and colors, and building the filter list.
 * getNotificationImageSync is the shared loader. getCommentMentionImage wraps it in LiveData.
 * getIconForAndroidNotification checks the cache first and calls the loader only on a miss;
 * meanwhile it returns a font-icon bitmap and delivers the rounded photo later through a callback.
 * Downloads run on the IO dispatcher, and work launched from mainThreadScope resumes on the main
 * thread.
 */
package com.zoho.creator.a.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle

import androidx.collection.LruCache
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.zoho.bookings.a.R
import com.zoho.creator.a.ApprovalSummaryActivity
import com.zoho.creator.a.MobileUtilNew
import com.zoho.creator.a.notification.model.NotificationFilterUiModel
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.notification.NotificationAppFilter
import com.zoho.creator.framework.model.notification.NotificationFilter
import com.zoho.creator.framework.model.notification.UnreadNotificationFilter
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.detail.AnnouncementNotification
import com.zoho.creator.framework.model.notification.detail.ApprovalNotification
import com.zoho.creator.framework.model.notification.detail.BluePrintTransitionNotification
import com.zoho.creator.framework.model.notification.detail.RecordMentionNotification
import com.zoho.creator.framework.model.notification.detail.RecordNotification
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NotificationUtil {
    /**
     * Not tied to any lifecycle, so work launched here can outlive the screen that asked for it.
     */
    private val mainThreadScope = CoroutineScope(Dispatchers.Main)
    /**
     * sizeOf counts kilobytes, so ZCBaseUtil.cacheSize acts as a budget in those units; for
     * example, a 128x128 ARGB_8888 bitmap is 65536 bytes and counts as 64.
     */
    private val mMemoryCache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(ZCBaseUtil.cacheSize) {
        protected override fun sizeOf(key: String, bitmap: Bitmap): Int {
            return bitmap.getByteCount() / 1024
        }
    }

    /**
     * A null bitmap evicts the entry, so a failed download clears any older image held for that
     * user instead of leaving it in place.
     */
    fun addBitmapToCache(zuid: String, bitmap: Bitmap?) {
        if (bitmap == null) {
            mMemoryCache.remove(zuid)
        } else {
            mMemoryCache.put(zuid, bitmap)
        }
    }

    /**
     * Despite the name, this only reads: it returns the cached bitmap, or null on a miss.
     */
    fun getBitmapToCache(zuid: String): Bitmap? {
        return mMemoryCache[zuid]
    }


    /**
     * Picks the target screen from the runtime type of detail. Record, mention and blueprint
     * details open the detail list with the component and record id, and a mention also passes its
     * comment id. Approvals open the approval summary. Announcements hand their URL to the
     * external handler and return without starting an activity. Any other type does nothing.
     */
    fun startIntentForNotification(
        activity: ZCBaseActivity,
        detail: ZCAbstractNotificationDetail,
        animOption: Bundle?
    ) {
        val intent =
            if (detail is RecordNotification) {
                Intent(activity, DetailViewListActivity::class.java).apply {
                    putExtra("ZC_COMPONENT", detail.componentObject)
                    putExtra("RECORD_ID", detail.recordId)
                }
            } else if (detail is RecordMentionNotification) {
                Intent(activity, DetailViewListActivity::class.java).apply {
                    putExtra("ZC_COMPONENT", detail.componentObject)
                    putExtra("RECORD_ID", detail.recordId)
                    putExtra("COMMENT_ID", detail.commentId)
                }
            } else if (detail is ApprovalNotification) {
                Intent(activity, ApprovalSummaryActivity::class.java).apply {
                    // Sets the global current application while the intent is being built, before
                    // the approval screen starts.
                    ZOHOCreator.currentApplication = detail.applicationObject
                    putExtra("formLinkName", detail.formLinkName)
                    putExtra("approval_recordId", detail.recordId)
                    putExtra("approvalId", detail.approvalId)
                }
            } else if (detail is BluePrintTransitionNotification) {
                Intent(activity, DetailViewListActivity::class.java).apply {
                    putExtra("ZC_COMPONENT", detail.componentObject)
                    putExtra("RECORD_ID", detail.recordId)
                }
            } else if (detail is AnnouncementNotification) {
                ZCBaseUtil.handleExternalURL(
                    activity,
                    detail.redirectUrl,
                    0,
                    null,
                    null
                )
                return
            } else {
                return
            }
        // Sets the global layout type to 1 before any screen opened from a notification; the check
        // skips a redundant write.
        if (ZCTheme.layoutType != 1) {
            ZCTheme.layoutType = 1
        }
        // The animOption extras are merged after this flag, so a key of the same name in that
        // bundle would replace it.
        intent.putExtra("notification", true)
        if (animOption != null) {
            intent.putExtras(animOption)
        }
        activity.startActivity(intent)
    }

    /**
     * Returns the LiveData at once and posts its value later from the given scope; any exception,
     * including a network failure, posts null rather than leaving the LiveData without a value.
     */
    fun getCommentMentionImage(
        coroutineScope: CoroutineScope,
        zuid: Long
    ): LiveData<Bitmap?> {
        val bitmapLiveData = MutableLiveData<Bitmap?>()
        coroutineScope.launch {
            try {
                val bitmap = getNotificationImageSync(zuid)
                bitmapLiveData.postValue(bitmap)
            } catch (e: Exception) {
                bitmapLiveData.postValue(null)
            }
        }
        return bitmapLiveData
    }

    /**
     * Builds the profile URL, downloads on the IO dispatcher, then stores the result under the
     * decimal user id, the same key getIconForAndroidNotification looks up. A null result evicts
     * that key. Exceptions propagate to the caller.
     */
    suspend fun getNotificationImageSync(userId: Long): Bitmap? {
        val imageUrl = ZOHOCreator.getUserProfileImageURL(userId)
        val bitmap:Bitmap? = withContext(Dispatchers.IO){
            NetworkUtil.getImageFromUrl(imageUrl,true)
        }
        addBitmapToCache(userId.toString(),bitmap)
        return bitmap
    }

    fun getFontIconForNotification(
        context: Context,
        category: ZCNotificationCategory
    ): String {
        // The when is used as a value over an enum, so it must be exhaustive; a new category will
        // not compile until it is mapped here.
        val iconResource = when (category) {
            ZCNotificationCategory.RECORD -> R.string.icon_notification_record_notification
            ZCNotificationCategory.ANNOUNCEMENT -> R.string.icon_notification_announcement
            ZCNotificationCategory.RECORD_MENTIONS -> R.string.icon_notification_record_mentions
            ZCNotificationCategory.APPROVAL -> R.string.icon_notification_approval_pending
            ZCNotificationCategory.BLUE_PRINT_TRANSITION -> R.string.icon_notification_blueprint_transition
            ZCNotificationCategory.RECORD_MOBILE_ONLY -> R.string.icon_notification_record_mobile_only
            ZCNotificationCategory.UNKNOWN -> R.string.icon_notification_unknown
        }
        return context.getString(iconResource)

    }

    fun getIconBgColorForNotification(
        context: Context,
        category: ZCNotificationCategory
    ): Int {
        // The theme color is passed through setAlphaToColor with 0.3f in dark mode and 0.2f
        // otherwise.
        return if (ZCBaseUtilKt.isDarkMode(context)) ZCBaseUtilKt.setAlphaToColor(
            ZCBaseUtil.getThemeColor(context),
            0.3f
        )
        else ZCBaseUtilKt.setAlphaToColor(ZCBaseUtil.getThemeColor(context), 0.2f)
    }

    fun getIconFgColorForNotification(
        context: Context,
        category: ZCNotificationCategory
    ): Int {
        // A white glyph in dark mode, and the plain theme color in light mode.
        return if (ZCBaseUtilKt.isDarkMode(context)) {
            Color.WHITE
        } else {
            ZCBaseUtil.getThemeColor(context)
        }
    }

    /**
     * Runs on the IO dispatcher. Returns null before any network call when multiple apps are not
     * supported. Otherwise the list is the unread filter at index 0 followed by the app filters in
     * the order they are returned. The previous selection is matched again: unread maps to index
     * 0, and an app filter is matched by filterValue, so it survives a refresh that creates new
     * instances. If nothing matches, the selection is null.
     */
    suspend fun getNotificationFilters(prevSelectedFilter: NotificationFilter?): NotificationFilterUiModel? {
        return withContext(Dispatchers.IO){
            val filtersList = ArrayList<NotificationFilter>()
            filtersList.add(UnreadNotificationFilter())
            if (!MobileUtilNew.isMultipleZCAppSupportedMobileApp()) {
                return@withContext null
            }
            val deferredApplicationFilters = async {
                 ZOHOCreator.getNotificationAppListFilter()
            }
            val applicationFilters = deferredApplicationFilters.await()
            filtersList.addAll(applicationFilters)
            var selectedFilterPosition:NotificationFilter? = null
            if (prevSelectedFilter != null) {
                if (prevSelectedFilter is UnreadNotificationFilter) {
                    selectedFilterPosition = filtersList[0]
                }
                if (prevSelectedFilter is NotificationAppFilter) {
                    for (notificationAppFilter in applicationFilters) {
                        if (notificationAppFilter.filterValue == prevSelectedFilter.filterValue) {
                            selectedFilterPosition = notificationAppFilter
                            break
                        }
                    }
                }
            }
            NotificationFilterUiModel(filtersList, selectedFilterPosition)
        }
    }

    /**
     * Only RECORD_MENTIONS notifications with a non-null notifiedBy use a profile photo. On a
     * cache hit, the rounded photo is returned synchronously and the callback is never called. On
     * a miss, the category icon is returned now and a load starts. The callback runs later on the
     * main thread, and only if a bitmap arrived; failures are swallowed.
     */
    fun getIconForAndroidNotification(
        context: Context,
        notification: ZCNotification,
        onBitmapReceivedAsync: (Bitmap) -> Unit
    ): Bitmap {
        val notifiedBy = notification.notifiedBy
        if (notification.category == ZCNotificationCategory.RECORD_MENTIONS && notifiedBy != null) {
            val cachedUserImage = getBitmapToCache(notifiedBy.toString())
            if (cachedUserImage != null) {
                return createRoundedBitmapForNotification(context, cachedUserImage)
            }
            mainThreadScope.launch {
                try {
                    val bitmap = getNotificationImageSync(notifiedBy)
                    if (bitmap != null) {
                        onBitmapReceivedAsync(createRoundedBitmapForNotification(context, bitmap))
                    }
                } catch (e: Exception) {
                    //doNothing
                }
            }
            return getIconForAndroidNotification(context, notification.category)
        }
        return getIconForAndroidNotification(context, notification.category)
    }
    internal fun createRoundedBitmapForNotification(
        context: Context,
        bitmap: Bitmap
    ): Bitmap {
        // The variable named radius holds the side of the square output; for example, if it is 192
        // px, the circle is centred at (96, 96) with radius 96, because minOf picks radius / 2.
        val radius = ZCBaseUtil.dp2pxFloat(64, context)
        val width = radius.toInt()
        val output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
        val path = Path()
        path.addCircle(
            radius / 2,
            radius / 2,
            minOf(radius, radius / 2),
            Path.Direction.CW
        )
        // Despite its name, paint is the full source bounds; drawBitmap scales them into the
        // output square without keeping the aspect ratio.
        val paint = Rect(0, 0, bitmap.getWidth(), bitmap.getHeight())
        val rect = Rect(0, 0, output.getWidth(), output.getHeight())
        val canvas = Canvas(output)
        // The clip is set before drawing, so pixels outside the circle stay transparent in the
        // ARGB_8888 output.
        canvas.clipPath(path)
        canvas.drawBitmap(bitmap, paint, rect, null)
        return output
    }

    /**
     * Renders the category glyph as a bitmap in the foreground color; the background color from
     * getIconBgColorForNotification is not applied on this path.
     */
    fun getIconForAndroidNotification(
        context: Context,
        category: ZCNotificationCategory
    ): Bitmap {
        val fontIcon = getFontIconForNotification(context, category)
        val iconFgColor = getIconFgColorForNotification(context, category)
        return ZCBaseUtilKt.getFontIconAsBitmap(context, fontIcon, 0, iconFgColor)
    }
}
