/*
 * Shows recently opened components as a list grouped into date sections, with each row able to
 * swipe open a single action. Each entry in the timestamp list is one section header. The map
 * entry whose key equals that section's index holds the rows beneath it. onCreateViewHolderForItem
 * builds a row's swipe menu and listeners once. onBindViewHolderForItem then fills in the text,
 * icon colour and the menu item's data for whichever record the row currently shows. Row taps and
 * swipe actions are passed to the caller through OnItemClickListener.
 */
package com.zoho.creator.a.dashboard.adapters

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.zoho.bookings.a.R
import com.zoho.creator.a.AccessedComponents
import com.zoho.creator.a.ApplicationDashboardUtil
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe
import com.zoho.creator.customviews.customrecyclerview.SwipeMenuLayout
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuItemImpl
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuViewImpl
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuItem
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuView
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView

import java.sql.Timestamp
import java.util.HashMap

/**
 * The three type arguments are the holder type, the section key (a Timestamp) and the row model.
 * The adapter reads its data only through the list and map below.
 */
class RecentlyVisitedComponentsAdapter : AbstractSectionBaseAdapter<CustomBaseViewHolder, Timestamp, AccessedComponents> {
    private var activity: ZCBaseActivity
    private var inflater: LayoutInflater
    /**
     * Used only to find a row's icon colour. A null or empty list makes every icon fall back to
     * the fixed colour.
     */
    private var zcAppsList: List<ZCApplication>? = ArrayList<ZCApplication>()
    private var accessedComponentsTimeStampList: List<Timestamp> = ArrayList<Timestamp>()
    /**
     * Keys are section indexes. Each index from 0 up to the section count minus one must have an
     * entry, because the lookups below use !! and throw otherwise.
     */
    private var accessedComponentsMap: HashMap<Int, MutableList<AccessedComponents>> = HashMap<Int, MutableList<AccessedComponents>>()
    /**
     * Display density is cached once so dp values can be turned into pixels, e.g. 16dp at density
     * 2.5 becomes 40px.
     */
    private var density: Float = 0.0f
    var onItemClickListener: OnItemClickListener? = null

    /**
     * Callbacks to the host screen. onItemClick fires when the row body is tapped.
     */
    interface OnItemClickListener {
        fun onItemClick(accessedComponents: AccessedComponents)

        /**
         * Fires both when the row is swiped fully and when the menu item is tapped, so the caller
         * may receive it from either path.
         */
        fun onSwipeActionClicked(accessedComponents: AccessedComponents)
    }

    private class SectionViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView) {
        lateinit var titleTextView:ZCCustomTextView
    }

    /**
     * The swipeMenuLayout field is lateinit and separate from the one passed to the base class. It
     * must be assigned before setShadowAndBg, constructSwipeMenuView or setDataToSwipeMenuItem
     * run.
     */
    class ItemViewHolder(itemView: View, swipeMenuLayout: SwipeMenuLayout) : CustomBaseViewHolder(itemView, swipeMenuLayout) {
        lateinit var  containerLayout: LinearLayout
        lateinit var  swipeMenuLayout: SwipeMenuLayout
        lateinit var  componentItemTextView: ZCCustomTextView
        lateinit var  appNametextView: ZCCustomTextView
        lateinit var  accessedTimeTextView: ZCCustomTextView
        lateinit var  componentIconTextView: ZCCustomTextView

        /**
         * Passing true gives the shadowed card background. Passing false flattens both layers to
         * the plain screen colour.
         */
        fun setShadowAndBg(noSwipe: Boolean) {
            if (noSwipe) {
                swipeMenuLayout.background = ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(itemView.context, R.color.dashboard_screen_bg_color, R.color.fifteen_percent_white)
                containerLayout.setBackgroundResource(R.drawable.recently_accessed_list_item_bg_with_shadow)
            } else {
                swipeMenuLayout.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.screen_bg))
                containerLayout.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.screen_bg))
            }
        }

        /**
         * Only the left swipe menu is reported as present.
         */
        override fun isLeftSwipeMenuExists(): Boolean {
            return true
        }

        // It means we dont have to provide swipe to right implementation.
        override fun isRightSwipeMenuExists(): Boolean {
            return false
        }
        // Drag and drop is not supported
        override fun isDragEnabled(): Boolean {
            return false
        }

        /**
         * The base holder compares the swipe against this fraction.
         */
        override fun getSwipeThreshold(): Float {
            return 0.15f
        }

        /**
         * Builds the menu once per holder, not per bind. It creates a menu view at least 50dp wide
         * and 74dp tall (222px at density 3), inserted at index 0 of the swipe layout. A single
         * white centred text item goes inside it.
         */
        fun constructSwipeMenuView() {
            val density = itemView.context.resources.displayMetrics.density
            val swipeMenuView = SwipeMenuViewImpl(itemView.context)
            swipeMenuView.background = ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(itemView.context, R.color.sectionlist_recents_swipe_item_bg_color, R.color.fifteen_percent_white)
            swipeMenuView.setSwipeType(5)
            swipeMenuView.minimumWidth = ((50f * swipeMenuLayout.resources.displayMetrics.density).toInt())
            val lp = SwipeMenuLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, (74.toFloat() * density).toInt())
            lp.setPositionForSwipe(3)
            swipeMenuLayout.addView(swipeMenuView, 0, lp)

            val swipeMenuItem = SwipeMenuItemImpl(itemView.context)
            swipeMenuItem.textView.text = itemView.context.resources.getString(R.string.creatordashboard_recents_openinapp)
            swipeMenuItem.textView.setTextSize(14f)
            // The first term is always 0, so the minimum width is 50dp, e.g. 100px at density 2.
            swipeMenuItem.textView.minimumWidth = ((5 * 0.toFloat() * swipeMenuLayout.resources.displayMetrics.density).toInt()) + ((5 * 10.toFloat() * swipeMenuLayout.resources.displayMetrics.density).toInt())
            swipeMenuItem.textView.setPadding((5 * density).toInt(),0,(5 * density).toInt(),0)
            swipeMenuItem.textView.setTextColor(Color.WHITE)
            swipeMenuItem.textView.gravity = Gravity.CENTER
            val menuItemLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            menuItemLayoutParams.gravity = Gravity.CENTER
            swipeMenuView.addView(swipeMenuItem, menuItemLayoutParams)
        }

        /**
         * The menu item carries the current row's record. The swipe and click listeners, created
         * only once, read it from here instead of capturing a record.
         */
        fun setDataToSwipeMenuItem(accessedComponents: AccessedComponents) {
            // Assumes child 0 of mRightMenuLayout is a SwipeMenuItemImpl. The cast throws if the
            // layout is missing or holds another view type there.
            val menuLayout = swipeMenuLayout.mRightMenuLayout!!.getChildAt(0) as SwipeMenuItemImpl
            menuLayout.dataObj = accessedComponents
        }
    }

    constructor(activity: ZCBaseActivity, zcAppsList: List<ZCApplication>?, accessedComponentsTimeStampList: List<Timestamp>, accessedComponentsMap: HashMap<Int, MutableList<AccessedComponents>>) {
        this.activity = activity
        this.inflater = LayoutInflater.from(activity)
        this.zcAppsList = zcAppsList
        this.accessedComponentsTimeStampList = accessedComponentsTimeStampList
        this.accessedComponentsMap = accessedComponentsMap
        this.density = activity.resources.displayMetrics.density
    }

    /**
     * One section per timestamp, so the list and the map must stay in step.
     */
    override fun getSectionCount(): Int {
        return this.accessedComponentsTimeStampList.size
    }

    /**
     * Throws a NullPointerException when the map has no entry for sectionIndex.
     */
    override fun getItemCountForSection(sectionIndex: Int): Int {
        val list = accessedComponentsMap[sectionIndex]!!
        return list.size
    }

    fun getSection(sectionIndex: Int): Timestamp {
        return accessedComponentsTimeStampList[sectionIndex]
    }

    fun getItem(sectionIndex:Int, itemIndex:Int): AccessedComponents {
        val list = accessedComponentsMap[sectionIndex]!!
        return list[itemIndex]
    }

    /**
     * Reuses the shared section header layout and overrides its spacing, arrow margin and text
     * style in code for this list.
     */
    override fun onCreateViewHolderForSection(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
        val view = inflater.inflate(R.layout.list_header_sectionlist, parent, false)

        val parentLayout = view.findViewById<RelativeLayout>(R.id.sectionlist_header_parent_layout)
        // 6dp of vertical padding on each side, e.g. 12px at density 2.
        parentLayout.setPaddingRelative(0,(6 * density).toInt(),0,(6 * density).toInt())

        val sectionLayout = view.findViewById<LinearLayout>(R.id.sectionlist_header_title_layout)
        (sectionLayout.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_VERTICAL)

        val arrowIcon = (view.findViewById(R.id.section_HeaderIcon_TextView) as ZCCustomTextView)
        val arrowLp = arrowIcon.layoutParams as ViewGroup.MarginLayoutParams
        arrowLp.marginStart = (15 * density).toInt()
        arrowLp.topMargin  = 0

        val textView = (view.findViewById(R.id.list_header_title_sectionlist) as ZCCustomTextView)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
        textView.setTextColor(ContextCompat.getColor(activity, R.color.dashboard_recents_item_header_text_color))
        // 16dp on three sides but only 1dp at the bottom, keeping the title close to the first
        // row.
        textView.setPadding((16 * density).toInt(), (16 * density).toInt(), (16 * density).toInt(), (1 * density).toInt())
        textView.setTextStyle(ZCCustomTextStyle.SEMI_BOLD)

        val holder = SectionViewHolder(view)
        holder.titleTextView = textView

        return holder
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolderForItem(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
        // The layout's root must be a SwipeMenuLayout. The same view is also cast to CardView
        // below, so that root must be both types.
        val view = inflater.inflate(R.layout.recently_accessed_list_item, parent, false) as SwipeMenuLayout
        val itemViewHolder = ItemViewHolder(view, view)

        itemViewHolder.containerLayout = view.findViewById<View>(R.id.recently_list_item) as LinearLayout
        itemViewHolder.swipeMenuLayout = view
        itemViewHolder.componentItemTextView = (view.findViewById<View>(R.id.component_item) as ZCCustomTextView)
        itemViewHolder.appNametextView = (view.findViewById<View>(R.id.recent_components_secondary) as ZCCustomTextView)
        itemViewHolder.accessedTimeTextView = (view.findViewById<View>(R.id.recent_components_time) as ZCCustomTextView)
        itemViewHolder.componentIconTextView = (view.findViewById<View>(R.id.component_icon) as ZCCustomTextView)

        // Card elevation is zeroed so any shadow comes only from the drawable chosen in
        // setShadowAndBg.
        val cardView =  itemViewHolder.swipeMenuLayout as CardView
        cardView.cardElevation = 0f
        cardView.maxCardElevation = 0f

        // constructSwipeMenuView needs the swipeMenuLayout field assigned just above, so this call
        // cannot move before it.
        itemViewHolder.constructSwipeMenuView()
        itemViewHolder.swipeMenuLayout.setOnSwipeMenuStateChangeListener(object : SwipeMenuLayout.OnSwipeMenuStateChangeListener {
            override fun onSwipeMenuStateChanged(state: Int) {
                // A state of 1 switches to flat backgrounds. Every other state restores the
                // shadowed card.
                if (state == 1) {
                    itemViewHolder.setShadowAndBg(false)
                } else {
                    itemViewHolder.setShadowAndBg(true)
                }
            }

            // For direction 3, the record stored on the menu item by the last bind is sent to the
            // listener. The menu is then closed after a 200ms delay.
            override fun onSwiped(direction: Int) {
                if (direction == 3) {
                    val swipeMenuItem = itemViewHolder.swipeMenuLayout.mRightMenuLayout!!.getChildAt(0) as SwipeMenuItem<*>
                    onItemClickListener?.onSwipeActionClicked(swipeMenuItem.data as AccessedComponents)
                    itemViewHolder.swipeMenuLayout.postDelayed(Runnable {
                        smoothCloseSwipeMenu()
                    }, 200)
                }
            }
        })

        // Tapping the menu item reports the same record as a full swipe does.
        itemViewHolder.swipeMenuLayout.mRightMenuLayout?.registerSwipeMenuItemClickListener(object : SwipeMenuView.OnSwipeMenuViewClick{
            override fun onSwipeMenuItemClick(view: SwipeMenuView, swipeMenuItem: SwipeMenuItem<*>) {
                onItemClickListener?.onSwipeActionClicked(swipeMenuItem.data as AccessedComponents)
            }
        })

        return itemViewHolder
    }

    /**
     * Today and yesterday are found by comparing date strings, ignoring case. Both helpers must
     * therefore produce the same format. Any other day shows its formatted date.
     */
    override fun onBindViewHolderForSection(holder: CustomBaseViewHolder, sectionIndex: Int) {
        val sectionHolder = holder as SectionViewHolder
        val timestamp: Timestamp = getSection(sectionIndex)
        if (MobileUtil.getCurentDate().equals(AccessedComponents.getDateValue(timestamp),true)) {
            sectionHolder.titleTextView.text = activity.resources.getString(R.string.recordlisting_customsearch_label_today)
        } else if (MobileUtil.getYesterdayDate().equals(AccessedComponents.getDateValue(timestamp),true)) {
            sectionHolder.titleTextView.text = activity.resources.getString(R.string.recordlisting_customsearch_label_yesterday)
        } else {
            val date = AccessedComponents.getDateValueInNormalDateFormat(timestamp)
            sectionHolder.titleTextView.text = date
        }
    }

    /**
     * Only replaces the two references. The caller must keep the map keys matching the new list's
     * indexes, and nothing here redraws rows.
     */
    fun setDataToAdapter(accessedComponentsTimeStampList: List<Timestamp>, accessedComponentsMap: HashMap<Int, MutableList<AccessedComponents>>) {
        this.accessedComponentsTimeStampList = accessedComponentsTimeStampList
        this.accessedComponentsMap = accessedComponentsMap
    }

    /**
     * Runs on every bind of a recycled row. Every view field is therefore set on each pass,
     * including the click listener and the menu item's data.
     */
    override fun onBindViewHolderForItem(holder: CustomBaseViewHolder, sectionIndex: Int, itemIndex: Int) {
        val itemHolder = holder as ItemViewHolder

        val accessedComponents: AccessedComponents = getItem(sectionIndex, itemIndex)

        itemHolder.componentItemTextView.text = accessedComponents.componentName

        // Stays as the initial value unless the environment is DEVELOPMENT or STAGE. PRODUCTION
        // sets it to null, which shows the bare app name.
        var envName: String? = ""
        if (accessedComponents.getCurrentEnvironment() != null) {
            try {
                when (accessedComponents.getCurrentEnvironment()) {
                    ZCEnvironment.DEVELOPMENT -> envName = activity.getString(R.string.ui_label_environment_development)

                    ZCEnvironment.STAGE -> envName = activity.getString(R.string.ui_label_environment_stage)

                    ZCEnvironment.PRODUCTION -> envName = null
                }
            } catch (e: Exception) {
            }
            if (envName != null) {
                val appNameAndEnvLabel = "${accessedComponents.appName} \u00B7 $envName"
                val spanAppName = SpannableStringBuilder(appNameAndEnvLabel)
                // Bolds only the space and dot after the app name. For "Sales · Development" that
                // is characters 5 to 7. The environment label keeps the regular style.
                spanAppName.setSpan(StyleSpan(Typeface.BOLD), accessedComponents.appName.length, accessedComponents.appName.length + " \u00B7".length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                itemHolder.appNametextView.text = spanAppName
            } else itemHolder.appNametextView.text = accessedComponents.appName
        } else itemHolder.appNametextView.text = accessedComponents.appName
        itemHolder.accessedTimeTextView.text = accessedComponents.time

        // A temporary component is built from the record so the shared icon helper can choose an
        // icon. -1 is passed as the last constructor argument.
        val component = ZCComponent(accessedComponents.appOwner,
                                    accessedComponents.appLinkName,
                                    accessedComponents.componentType, accessedComponents.componentName,
                                    accessedComponents.componentLinkName,
                                    -1)
        accessedComponents.setComponentSpecificPropertiesInZCComponent(component)

        // The text is cleared first so the check below can tell whether the helper set an icon.
        // Without this, a recycled row would keep its old icon text.
        itemHolder.componentIconTextView.text = ""
        ApplicationDashboardUtil.setSectionOrComponentIconInTextView(activity, component, itemHolder.componentIconTextView)
        // With no icon, the first letter of the component name is shown, so the name must not be
        // empty here.
        if (itemHolder.componentIconTextView.text == "") {
            itemHolder.componentIconTextView.text = component.componentName[0].toString()
        }

        // Matches the row's appLinkName against every loaded app. There is no break, so the last
        // match wins. Color.parseColor throws if the app's colour string cannot be parsed.
        var backgroundColor: Int? = null
        if (!zcAppsList.isNullOrEmpty()) {
            for (app in zcAppsList!!) {
                if(app.appLinkName != null) {
                    if (app.appLinkName == accessedComponents.appLinkName) {
                        backgroundColor = Color.parseColor(app.requireAppIconBackgroundColor(activity))
                    }
                }
            }
        }
        // SRC_IN tints the icon's background drawable, keeping its shape and replacing its colour.
        if(backgroundColor != null) {
            itemHolder.componentIconTextView.background.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN)
        } else {
            itemHolder.componentIconTextView.background.setColorFilter(Color.parseColor("#858585"), PorterDuff.Mode.SRC_IN)
        }
        // Must run on each bind so the swipe callbacks report this row's record, not the one the
        // holder showed before.
        itemHolder.setDataToSwipeMenuItem(accessedComponents)

        // Replaced on every bind and capturing the current record, so a tap always reports the row
        // as it is now shown.
        itemHolder.containerLayout.setOnClickListener {
            onItemClickListener?.onItemClick(accessedComponents)
        }
    }

    /**
     * Section headers stay pinned while their rows scroll.
     */
    override fun getShouldPinHeader(): Boolean {
        return true
    }

    override fun isSectionBasedAdapter(): Boolean {
        return true
    }
}
