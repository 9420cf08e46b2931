/*
 * Shows offline-enabled components grouped by application in a sectioned list: each ZCApplication
 * becomes a header row and each entry of its offlineComponentList becomes an item row. Item
 * binding reads a component's sync time, offline-stored flag and type to choose opacity, sub-label
 * text and whether the refresh or the close icon shows. Taps and long presses are forwarded to the
 * OnItemClickListener together with the owning application. The set of component keys being
 * re-synced is shared state: setInProgressList replaces it, and the next bind turns those rows'
 * refresh icons into spinning indicators. Neither setItems nor setInProgressList calls a notify
 * method, so rows change only when the adapter is rebound.
 */
package com.zoho.creator.a

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.zoho.bookings.a.R
import com.zoho.creator.a.viewmodel.OfflineSetupViewModel
import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

/**
 * The application list is kept by reference, so setItems also changes the list the caller passed
 * in.
 */
class OfflineSetupOfflineComponentsListAdapter(
    private val context: Context,
    private val offlineApplicationList: MutableList<ZCApplication>,
    inProgressReSyncList: MutableSet<String>?,
    private val onItemClickListener: OnItemClickListener
) : AbstractSectionBaseAdapter<CustomBaseViewHolder, ZCApplication, ZCComponent>() {

    /**
     * A null set becomes an empty insertion-ordered set, so later contains checks never see null.
     * A non-null set is kept as the same instance, so setInProgressList clears the caller's set
     * too.
     */
    private var mInProgressReSyncList: MutableSet<String> = inProgressReSyncList ?: linkedSetOf()
    /**
     * Keyed by the colour string from requireAppIconBackgroundColor. Entries are never removed, so
     * it holds one drawable per distinct colour for the adapter's lifetime.
     */
    private val drawableCacheHashMap = HashMap<String, Drawable>()

    // Circle background that shows the ripple colour on top while pressed
    private val closeIconBg: Drawable = run {
        // The normal circle is reused as the bottom layer of the pressed state, so pressing draws
        // the ripple colour over the normal colour.
        val closeIconNormal = GradientDrawable().apply {
            setColor(
                ContextCompat.getColor(
                    context,
                    R.color.dashboard_settings_offline_components_close_icon_bg_color
                )
            )
            shape = GradientDrawable.OVAL
        }
        val closeIconRipple = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(
                ContextCompat.getColor(
                    context,
                    R.color.dashboard_settings_offline_components_close_icon_bg_ripple_color
                )
            )
        }
        // This single StateListDrawable is set as the background of every close icon created in
        // onCreateViewHolderForItem.
        StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                LayerDrawable(arrayOf<Drawable>(closeIconNormal, closeIconRipple))
            )
            // A negated attribute id matches the not-pressed state.
            addState(intArrayOf(-android.R.attr.state_pressed), closeIconNormal)
        }
    }

    /**
     * 12-hour time with an AM/PM marker in the device locale; for example, 14:05 prints as "02:05
     * PM" in English. OfflineSyncingUtil decides how it is used.
     */
    private val timeOnlyDateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())

    private class SectionViewHolder(itemView: View) :
        CustomBaseViewHolderWithoutSwipe(itemView) {
        val headerNameTextView: ZCCustomTextView = itemView.findViewById<ZCCustomTextView>(
            R.id.offline_setup_offline_components_list_header_text_view
        )
    }

    private class ItemViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        val itemParentLayout: RelativeLayout =
            itemView.findViewById<RelativeLayout>(R.id.offline_setup_offline_components_list_item_parent_layout)
        val appIconTextView: ZCCustomTextView = itemView.findViewById<ZCCustomTextView>(
            R.id.offline_setup_offline_components_list_item_app_icon_textView
        )
        val componentNameTextView: ZCCustomTextView = itemView.findViewById<ZCCustomTextView>(
            R.id.offline_setup_offline_components_list_item_componentName_textView
        )
        val componentSubLabelTextView: ZCCustomTextView = itemView.findViewById<ZCCustomTextView>(
            R.id.offline_setup_offline_components_list_item_componentName_subLabel_textView
        )
        val refreshIconTextView: ZCCustomTextView = itemView.findViewById<ZCCustomTextView>(
            R.id.offline_setup_offline_components_list_item_refresh_indicator
        )
        val closeIconTextView: ZCCustomTextView = itemView.findViewById<ZCCustomTextView>(
            R.id.offline_setup_offline_components_list_item_close_textView
        )
        val itemDivider: View =
            itemView.findViewById<View>(R.id.offline_setup_offline_components_list_item_divider)
        /**
         * Holds the spin running on this row, so a rebind can end it before starting a new one, or
         * when the row is no longer syncing.
         */
        var rotateAnimation: ObjectAnimator? = null
    }

    /**
     * Each callback receives the owning application along with the component, because rows only
     * know their section and item index.
     */
    interface OnItemClickListener {
        fun onRefreshIconClicked(appObj: ZCApplication, compObj: ZCComponent)
        fun onCloseIconClicked(appObj: ZCApplication, compObj: ZCComponent)
        fun onItemLongClick(appObj: ZCApplication, compObj: ZCComponent)
    }

    override fun getSectionCount(): Int {
        return offlineApplicationList.size
    }

    override fun getItemCountForSection(sectionIndex: Int): Int {
        // A null component list counts as zero items, so the application still gets a header but
        // no rows.
        return offlineApplicationList[sectionIndex].offlineComponentList?.size ?: 0
    }

    fun getSection(sectionIndex: Int): ZCApplication {
        return offlineApplicationList[sectionIndex]
    }

    /**
     * Throws if the component list is null. Callers must keep itemIndex below
     * getItemCountForSection, which is 0 in that case.
     */
    fun getItem(sectionIndex: Int, itemIndex: Int): ZCComponent {
        return offlineApplicationList[sectionIndex].offlineComponentList?.get(itemIndex)!!
    }

    override fun onCreateViewHolderForSection(
        parent: ViewGroup,
        position: Int
    ): CustomBaseViewHolder {
        val headerViewHolder = LayoutInflater.from(context).inflate(
            R.layout.offline_setup_offline_comp_list_header,
            parent,
            false
        )
        return SectionViewHolder(headerViewHolder)
    }

    override fun onCreateViewHolderForItem(
        parent: ViewGroup,
        viewType: Int
    ): CustomBaseViewHolder {
        val itemViewHolder = LayoutInflater.from(context).inflate(
            R.layout.offline_setup_offline_component_list_item_layout,
            parent,
            false
        )
        // The close background, the refresh colour and the ripple do not depend on the component,
        // so they are set once per created holder rather than on every bind.
        val viewHolder = ItemViewHolder(itemViewHolder)
        viewHolder.closeIconTextView.background = closeIconBg
        viewHolder.refreshIconTextView.setTextColor(ZCBaseUtilKt.getAppThemeColorFromContext(context))
        viewHolder.itemParentLayout.background =
            ZCBaseUtil.getRippleDrawableWithThemeColor(context, null)
        return viewHolder
    }

    override fun onBindViewHolderForSection(holder: CustomBaseViewHolder, position: Int) {
        val sectionViewHolder = holder as SectionViewHolder
        val appObj = getSection(position)
        sectionViewHolder.headerNameTextView.text = appObj.getAppName()
    }

    override fun onBindViewHolderForItem(
        holder: CustomBaseViewHolder,
        sectionIndex: Int,
        itemIndex: Int
    ) {
        val itemViewHolder = holder as ItemViewHolder
        val sectionObj = getSection(sectionIndex)
        val compObj = getItem(sectionIndex, itemIndex)

        // The divider shows only under the last row of a section. For example, with 3 components,
        // itemIndex 2 gives 2 + 1 == 3 and shows it, while indexes 0 and 1 hide it.
        if (getItemCountForSection(sectionIndex) == itemIndex + 1) {
            itemViewHolder.itemDivider.visibility = View.VISIBLE
        } else {
            itemViewHolder.itemDivider.visibility = View.GONE
        }

        itemViewHolder.componentNameTextView.text = compObj.getComponentName()

        val syncTime = compObj.lastSyncedTime

        // The sub-label shows only when a sync time exists. Later branches may overwrite its text
        // or visibility.
        syncTime?.also {
            itemViewHolder.componentSubLabelTextView.text =
                OfflineSyncingUtil.getFormattedTimeForSyncedTime(
                    context,
                    timeOnlyDateFormat,
                    syncTime
                )
            itemViewHolder.componentSubLabelTextView.visibility = View.VISIBLE
        } ?: run {
            itemViewHolder.componentSubLabelTextView.visibility = View.GONE
        }

        // Color.parseColor throws IllegalArgumentException if this string is not a recognised
        // colour.
        val appColor = sectionObj.requireAppIconBackgroundColor(context)
        // Icon backgrounds are cached per app colour
        var bgDrawable = drawableCacheHashMap[appColor] as LayerDrawable?
        if (bgDrawable == null) {
            bgDrawable = ContextCompat.getDrawable(
                context,
                R.drawable.round_corner_app_icon
            ) as LayerDrawable
            // Mutating gives this drawable its own state, so recolouring the shape does not change
            // other drawables loaded from the same resource.
            bgDrawable.mutate()
            (bgDrawable.findDrawableByLayerId(R.id.shape_app_icon) as GradientDrawable).apply {
                setColor(Color.parseColor(appColor))
                cornerRadius = 0f
                shape = GradientDrawable.OVAL
            }
            drawableCacheHashMap[appColor] = bgDrawable
        }
        itemViewHolder.appIconTextView.background = bgDrawable
        itemViewHolder.appIconTextView.setTextColor(Color.parseColor(sectionObj.requireAppIconForegroundColor()))
        ApplicationDashboardUtil.setSectionOrComponentIconInTextView(
            context,
            compObj,
            itemViewHolder.appIconTextView
        )

        // Stored components show at full opacity with a refresh icon. Others are dimmed to 0.4 and
        // show the close icon instead.
        if (compObj.isStoredInOffline()) {
            itemViewHolder.appIconTextView.alpha = 1f
            itemViewHolder.componentNameTextView.alpha = 1f
            itemViewHolder.componentSubLabelTextView.alpha = 0.56f
            itemViewHolder.refreshIconTextView.visibility = View.VISIBLE
            itemViewHolder.closeIconTextView.visibility = View.GONE
        } else {
            itemViewHolder.appIconTextView.alpha = 0.4f
            itemViewHolder.componentNameTextView.alpha = 0.4f
            itemViewHolder.componentSubLabelTextView.alpha = 0.4f
            itemViewHolder.refreshIconTextView.visibility = View.GONE
            itemViewHolder.closeIconTextView.visibility = View.VISIBLE

            // A form that is not stored gets a fixed sub-label and is made visible even without a
            // sync time, replacing any formatted time.
            if (compObj.type == ZCComponentType.FORM) {
                itemViewHolder.componentSubLabelTextView.visibility = View.VISIBLE
                itemViewHolder.componentSubLabelTextView.text =
                    context.resources.getString(R.string.offlinesetup_sync_notavailable_form)
            }
        }

        // Returning true consumes every long press, so only stored components reach the listener
        // and nothing else handles the gesture.
        itemViewHolder.itemParentLayout.setOnLongClickListener {
            if (!compObj.isStoredInOffline()) {
                return@setOnLongClickListener true
            }
            onItemClickListener.onItemLongClick(sectionObj, compObj)
            return@setOnLongClickListener true
        }

        // The key is checked when the icon is tapped, not when the row is bound, so a component
        // that starts syncing later ignores taps.
        itemViewHolder.refreshIconTextView.setOnClickListener {
            if (!mInProgressReSyncList.contains(
                    OfflineSetupViewModel.getUniqueKeyForComponent(
                        compObj
                    )
                )
            ) {
                onItemClickListener.onRefreshIconClicked(sectionObj, compObj)
            }
        }
        itemViewHolder.closeIconTextView.setOnClickListener {
            onItemClickListener.onCloseIconClicked(sectionObj, compObj)
        }

        // Syncing rows lose the refresh click listener, show the syncing text in the sub-label and
        // start spinning. Other rows end any spin left over from a recycled holder's earlier
        // binding.
        if (mInProgressReSyncList.contains(
                OfflineSetupViewModel.getUniqueKeyForComponent(
                    compObj
                )
            )
        ) {
            itemViewHolder.refreshIconTextView.setOnClickListener(null)
            itemViewHolder.itemParentLayout.setOnClickListener(null)
            itemViewHolder.componentSubLabelTextView.text =
                context.resources.getString(R.string.syncing) + "..."
            animateSyncingView(itemViewHolder)
        } else {
            itemViewHolder.rotateAnimation?.end()
        }

    }

    /**
     * The list equality check skips copying when the contents already match. It also skips the
     * case where the same list instance is passed, which clearing first would otherwise empty
     * before addAll.
     */
    fun setItems(offlineApplicationList: List<ZCApplication>) {
        if (this.offlineApplicationList != offlineApplicationList) {
            this.offlineApplicationList.clear()
            this.offlineApplicationList.addAll(offlineApplicationList)
        }

    }

    /**
     * Passing null empties the set. Passing the same instance is skipped by the equality check, so
     * the set is not cleared before it is copied.
     */
    fun setInProgressList(inProgressReSyncList: MutableSet<String>?) {
        if (mInProgressReSyncList != inProgressReSyncList) {
            mInProgressReSyncList.clear()
            inProgressReSyncList?.also {
                mInProgressReSyncList.addAll(inProgressReSyncList)
            }
        }

    }

    /**
     * One full turn takes 700 ms and restarts from 0 until ended. Any previous animator is ended
     * first, so each holder drives at most one spin.
     */
    private fun animateSyncingView(itemViewHolder: ItemViewHolder) {
        val animator = ObjectAnimator.ofFloat(
            itemViewHolder.refreshIconTextView,
            "rotation", 0f, 360f
        )
        animator.duration = 700L
        animator.repeatMode = ObjectAnimator.RESTART
        animator.repeatCount = ObjectAnimator.INFINITE
        itemViewHolder.rotateAnimation?.end()
        itemViewHolder.rotateAnimation = animator
        animator.start()

    }

    /**
     * Section headers scroll with the list instead of staying pinned.
     */
    override fun getShouldPinHeader(): Boolean {
        return false
    }

    /**
     * Tells the base adapter to use the section and item callbacks above.
     */
    override fun isSectionBasedAdapter(): Boolean {
        return true
    }
}
