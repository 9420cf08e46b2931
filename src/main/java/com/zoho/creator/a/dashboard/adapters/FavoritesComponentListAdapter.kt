/*
 * Shows a swipeable list of favorite components, one row each, with the component name, its app
 * name and, when it differs from the owner name passed in, the app owner. The width limits for the
 * owner and app labels are worked out once from the screen width in the constructor and then
 * applied to every row as it is created. Each new view holder builds its own swipe menu holding a
 * delete icon. Binding fills in the labels and routes row taps and swipe-menu item clicks to the
 * optional itemClickListener.
 */
package com.zoho.creator.a.dashboard.adapters

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.zoho.bookings.a.R
import com.zoho.creator.customviews.customrecyclerview.AbstractSwipeMenuBaseAdapter
import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.SwipeMenuLayout
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuItemImpl
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuViewImpl
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuItem
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuView
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCCustomTextView

class FavoritesComponentListAdapter(
  private val activity: ZCBaseActivity,
  private val favoriteComponentsList: List<ZCComponent>,
  private val userAppOwnerName: String?
) : AbstractSwipeMenuBaseAdapter<CustomBaseViewHolder>() {

  private val inflater: LayoutInflater = LayoutInflater.from(activity)
  private val deviceDensity: Float = activity.getResources().getDisplayMetrics().density

  /**
   * Both widths stay -1 only until init replaces them, which happens before any view holder is
   * created.
   */
  private var minWidthForAppOwnerName = -1
  private var maxWidth = -1

  /**
   * While this is null, row taps and swipe-menu clicks are ignored.
   */
  var itemClickListener: OnItemClickListener? = null

  interface OnItemClickListener {
    fun onRightSwipeMenuClicked(position: Int, zcComponent: ZCComponent)
    fun onItemClick(zcComponent: ZCComponent)
  }

  private class ItemViewHolder(
    itemView: View,
    private val swipeMenuLayout: SwipeMenuLayout
  ) : CustomBaseViewHolder(itemView, swipeMenuLayout) {

    private val context = itemView.getContext()

    lateinit var componentNameTextView: ZCCustomTextView
    lateinit var appNameTextView: ZCCustomTextView
    lateinit var subLabelSplitter: ZCCustomTextView
    lateinit var appOwnerTextView: ZCCustomTextView

    /**
     * Does nothing with the layout it is given; the parent layout lookup has no other effect.
     */
    fun setItemParentLayout(favorite_Components_List_Item_Parent_Layout: LinearLayout) = Unit

    /**
     * Called once per holder from onCreateContentViewHolder, so each recycled row keeps a single
     * menu view rather than adding another on every bind.
     */
    fun constructSwipeMenuLayout() {
      val density = this.itemView.context.resources.displayMetrics.density

      // The maximum swipe is 85 density-independent units converted to pixels, e.g. 170 px at
      // density 2.
      swipeMenuLayout.setMaxSwipeForSwipeMenuView(85f * swipeMenuLayout.resources.displayMetrics.density)
      val deleteButtonView = SwipeMenuViewImpl(itemView.context)
      deleteButtonView.setBackgroundColor(Color.RED)
      deleteButtonView.setSwipeType(2)

      // At density 2 the menu view is 170 by 148 px.
      val layoutParams = SwipeMenuLayout.LayoutParams((85f * density).toInt(), (74f * density).toInt())
      layoutParams.setPositionForSwipe(3)
      // Index 0 places the menu view before the inflated row content among the layout's children.
      swipeMenuLayout.addView(deleteButtonView, 0, layoutParams)

      val deleteMenuView = SwipeMenuItemImpl(itemView.context)
      deleteMenuView.setIcon(getDeleteSwipeMenuView(holderContext = context))
      // Only the font icon is shown, so the item's text view is removed from layout.
      deleteMenuView.getTextView().visibility = View.GONE
      val padding = (5f * context.resources.displayMetrics.density).toInt()
      deleteMenuView.setPadding(padding, 0, padding, 0)
      deleteButtonView.addView(
        deleteMenuView,
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
          gravity = Gravity.CENTER
        }
      )
    }

    private fun getDeleteSwipeMenuView(holderContext: Context): FontIconDrawable {
      return FontIconDrawable(
        holderContext,
        holderContext.resources.getString(R.string.icon_delete),
        18,
        Color.WHITE
      )
    }

    override fun isLeftSwipeMenuExists(): Boolean = true
    override fun isRightSwipeMenuExists(): Boolean = false
    override fun isDragEnabled(): Boolean = false
  }

  init {
    // Example: a 1080 px wide screen at density 3 leaves 1080 - 180 = 900 px, giving a minimum of
    // 225 px and a maximum of 450 px.
    minWidthForAppOwnerName = ((activity.getResources().getDisplayMetrics().widthPixels - (DISPLAY_METRICS_PADDING_PIXELS * deviceDensity)) * MIN_WIDTH_PERCENTAGE).toInt()
    maxWidth = ((activity.getResources().getDisplayMetrics().widthPixels - (DISPLAY_METRICS_PADDING_PIXELS * deviceDensity)) * MAX_WIDTH_PERCENTAGE).toInt()
  }

  override fun onCreateContentViewHolder(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
    val favoriteComponentsListItemView = inflater.inflate(
      R.layout.layout_for_favorite_componets_list_item,
      parent,
      false
    )
    // The inflated layout's root must be a SwipeMenuLayout, otherwise this cast throws
    // ClassCastException.
    val swipeMenuLayout = favoriteComponentsListItemView as SwipeMenuLayout
    val itemViewHolder = ItemViewHolder(favoriteComponentsListItemView, swipeMenuLayout)
    itemViewHolder.setItemParentLayout(
      favoriteComponentsListItemView.findViewById(R.id.favorite_Components_List_Item_Parent_Layout)
    )
    itemViewHolder.componentNameTextView = favoriteComponentsListItemView.findViewById(R.id.favorite_Components_List_Item_ComponentName)
    itemViewHolder.appNameTextView = favoriteComponentsListItemView.findViewById(R.id.favorite_Components_List_Item_AppName)
    itemViewHolder.subLabelSplitter = favoriteComponentsListItemView.findViewById(R.id.favorite_Components_List_Item_Sub_Label_Splitter)
    itemViewHolder.appOwnerTextView = favoriteComponentsListItemView.findViewById(R.id.favorite_Components_List_Item_App_Owner)

    itemViewHolder.appOwnerTextView.setMinWidth(minWidthForAppOwnerName)
    itemViewHolder.appOwnerTextView.setMaxWidth(maxWidth)
    itemViewHolder.appNameTextView.setMaxWidth(maxWidth)

    itemViewHolder.constructSwipeMenuLayout()
    itemViewHolder.getMSwipeMenuLayout()?.apply {
      // Remove elevation
      elevation = 0f
      maxCardElevation = 0f
    }
    return itemViewHolder
  }

  override fun getChildAdapterItemCount(): Int {
    return favoriteComponentsList.size
  }

  override fun getItemViewTypeForContent(position: Int): Int {
    // All rows share one view type, so every holder is an ItemViewHolder and the cast in binding
    // holds.
    return 0
  }

  override fun onBindViewHolderForSwipeItem(holder: CustomBaseViewHolder, position: Int) {
    val itemViewHolder = holder as ItemViewHolder
    val favoriteComponent = favoriteComponentsList[position]

    itemViewHolder.componentNameTextView.text = favoriteComponent.getComponentName()
    itemViewHolder.appNameTextView.text = favoriteComponent.getZCApp().getAppName()
    // When userAppOwnerName is null the owner label is always hidden; it appears only for
    // components owned by someone else.
    if (userAppOwnerName != null && userAppOwnerName != favoriteComponent.getAppOwner()) {
      itemViewHolder.appOwnerTextView.text = favoriteComponent.getAppOwner()
      itemViewHolder.appOwnerTextView.visibility = View.VISIBLE
      itemViewHolder.subLabelSplitter.visibility = View.VISIBLE
    } else {
      // Recycled holders may still carry the previous row's owner, so both the text and the
      // splitter are reset.
      itemViewHolder.appOwnerTextView.text = ""
      itemViewHolder.appOwnerTextView.visibility = View.GONE
      itemViewHolder.subLabelSplitter.visibility = View.GONE
    }
    // The listener is replaced on every bind, so a recycled row reports its current component.
    itemViewHolder.itemView.setOnClickListener {
      itemClickListener?.onItemClick(favoriteComponent)
    }

    val swipeMenuLayout = itemViewHolder.getMSwipeMenuLayout()
    // If the layout has no right menu view, no menu click listener is registered for this row.
    swipeMenuLayout?.mRightMenuLayout?.let { menuView ->
      menuView.registerSwipeMenuItemClickListener(object : SwipeMenuView.OnSwipeMenuViewClick {
        override fun onSwipeMenuItemClick(view: SwipeMenuView, menuItem: SwipeMenuItem<*>) {
          // Reports the position captured at bind time together with the bound component.
          itemClickListener?.onRightSwipeMenuClicked(position, favoriteComponent)
        }
      })
    }
  }

  companion object {
    private const val MIN_WIDTH_PERCENTAGE = 0.25f
    private const val MAX_WIDTH_PERCENTAGE = 0.5f
    /**
     * A value in density-independent units; it is multiplied by deviceDensity before being
     * subtracted from the pixel screen width.
     */
    private const val DISPLAY_METRICS_PADDING_PIXELS = 60f
  }
}
