/*
 * Binds one record row in a swipeable record list. setZCRecord reads the record's left- and
 * right-swipe action lists and notes whether each one is non-empty. It then creates any missing
 * menu container inside the swipeMenuLayout field and fills it with one reused or new item per
 * action. The overridden existence checks combine those per-record flags with the constructor's
 * allowed flags, so they reflect the last record bound. setSelection separately restyles the
 * checkbox, and in card style the border and corner triangle, for bulk selection; the view fields
 * it touches start null or uninitialised.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RotateDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolder
import com.zoho.creator.customviews.customrecyclerview.SwipeMenuLayout
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuItemImpl
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuViewImpl
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.base.ZCCustomTextView

/**
 * isPadding selects the card style, where selection also recolours the item border and corner
 * triangle.
 */
internal class RecordListAdapterViewHolder(itemView: View, swipeMenuLayout: SwipeMenuLayout,
                                              private val isPadding: Boolean,
                                              private val isLeftSwipeMenuAllowed: Boolean,
                                              private val isRightSwipeMenuAllowed: Boolean) : CustomBaseViewHolder(itemView, swipeMenuLayout) {

  lateinit var leftPanelPrimaryTextView: ZCCustomTextView

  lateinit var leftPanelSecondaryTextView: ZCCustomTextView
  lateinit var leftPanelLinearLayout: LinearLayout
  var topContainerLayout: LinearLayout? = null
  var divider: View? = null
  var bulkSelectionCheckbox: CheckBox? = null
  var itemContentView: RecordListingItemView? = null
  var cardLayoutBulkScreenCheckBoxContainer: FrameLayout? = null
  var cardLayoutBulkScreenCheckBoxView: ZCCustomTextView? = null
  var bulkSelectionCheckboxContainer: View? = null
  var swipeMenuLayout: SwipeMenuLayout? = null
  /**
   * Set on each setZCRecord call, and true only when the matching action list is non-null and
   * non-empty.
   */
  private var isRecordHasLeftSwipe: Boolean = false
  private var isRecordHasRightSwipe: Boolean = false
  private val context: Context = itemView.context


  override fun isDragEnabled(): Boolean {
    return false
  }

  /**
   * Both flags must hold, so a record with left-swipe actions still shows no menu when the
   * constructor disallowed left swipe.
   */
  override fun isLeftSwipeMenuExists(): Boolean {
    return isLeftSwipeMenuAllowed && isRecordHasLeftSwipe
  }

  override fun isRightSwipeMenuExists(): Boolean {
    return isRightSwipeMenuAllowed && isRecordHasRightSwipe
  }

  var builderGeneratedView: View? = null
  var singleRecordMenuRelLayout: FrameLayout? = null

  fun setZCRecord(record: ZCRecord) {
    configureSwipeMenuLayout(record)
  }

  private fun configureSwipeMenuLayout(zcRecord: ZCRecord) {
    val leftSwipeRecordActions = zcRecord.onLeftSwipeRecordAction?.actions
    val rightSwipeRecordActions = zcRecord.onRightSwipeRecordAction?.actions

    isRecordHasLeftSwipe = leftSwipeRecordActions != null && leftSwipeRecordActions.size > 0
    isRecordHasRightSwipe = rightSwipeRecordActions != null && rightSwipeRecordActions.size > 0

    // The left menu container shows the right-swipe actions, and the right container below shows
    // the left-swipe actions.
    var leftSwipeMenuView = swipeMenuLayout?.mLeftMenuLayout

    // A container is created only when it would have actions, and an existing one is reused for
    // later records; if a later record has none, all its items are hidden below.
    if (leftSwipeMenuView == null && isRightSwipeMenuAllowed && isRecordHasRightSwipe) {
      val params = SwipeMenuLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      // Swipe position of the left menu
      params.setPositionForSwipe(1)
      leftSwipeMenuView = getNewSwipeMenuView()
      // Inserting at index 0 places the menu first in drawing order, behind the row content.
      swipeMenuLayout?.addView(leftSwipeMenuView, 0, params)
    }

    if (leftSwipeMenuView != null) {
      configureActionsInSwipeMenuView(leftSwipeMenuView, rightSwipeRecordActions)
    }

    var rightSwipeMenuView = swipeMenuLayout?.mRightMenuLayout

    if (rightSwipeMenuView == null && isLeftSwipeMenuAllowed && isRecordHasLeftSwipe) {
      val params = SwipeMenuLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      // Swipe position of the right menu
      params.setPositionForSwipe(3)
      rightSwipeMenuView = getNewSwipeMenuView()
      swipeMenuLayout?.addView(rightSwipeMenuView, 0, params)
    }

    if (rightSwipeMenuView != null) {
      configureActionsInSwipeMenuView(rightSwipeMenuView, leftSwipeRecordActions)
    }
  }

  /**
   * Needs the swipeMenuLayout field to be set. The minimum width is 50 dp converted to pixels, for
   * example 100 px at density 2.0.
   */
  private fun getNewSwipeMenuView(): SwipeMenuViewImpl {
    val swipeMenuView = SwipeMenuViewImpl(itemView.context)
    swipeMenuView.setBackgroundColor(Color.BLACK)
    swipeMenuView.minimumWidth = (50 * swipeMenuLayout!!.resources.displayMetrics.density).toInt()
    return swipeMenuView
  }

  /**
   * A zero width with weight 1 gives every item an equal share of the container width, because
   * weightSum is later set to the action count.
   */
  private fun addAndGetNewSwipeMenuItem(swipeMenuView: SwipeMenuViewImpl): SwipeMenuItemImpl {
    val swipeMenuItem = SwipeMenuItemImpl(itemView.context)
    swipeMenuItem.textView.setTextColor(Color.WHITE)
    swipeMenuItem.textView.minimumWidth = (50 * swipeMenuLayout!!.resources.displayMetrics.density).toInt()
    val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
    layoutParams.gravity = Gravity.CENTER
    layoutParams.weight = 1f
    swipeMenuView.addView(swipeMenuItem, layoutParams)
    return swipeMenuItem
  }

  /**
   * Reuses existing children by position and adds new items only past the current child count, so
   * a container grows to the largest action list seen and never shrinks. For example, 2 actions in
   * a container with 3 children update children 0 and 1, set weightSum to 2, and hide child 2.
   */
  private fun configureActionsInSwipeMenuView(swipeMenuView: SwipeMenuViewImpl, swipeActions:List<ZCAction>?) {
    if(swipeActions != null) {
      var swipeMenuItemImpl: SwipeMenuItemImpl
      var swipeMenuItem:View
      var zcAction: ZCAction
      var index = 0
      val size = swipeActions.size
      while (index < size) {
        zcAction = swipeActions[index]
        swipeMenuItem = if(index < swipeMenuView.childCount) {
          swipeMenuView.getChildAt(index)
        }else{
          addAndGetNewSwipeMenuItem(swipeMenuView)
        }
        // The cast assumes every child of the container is a SwipeMenuItemImpl.
        swipeMenuItemImpl = swipeMenuItem as SwipeMenuItemImpl
        swipeMenuItemImpl.textView.text = zcAction.actionDisplayName
        // Stores the action object on the item alongside its label.
        swipeMenuItemImpl.setDataObj(zcAction)
        // Made visible again because an earlier record with fewer actions may have left this child
        // hidden.
        swipeMenuItemImpl.visibility = View.VISIBLE
        index += 1
      }

      swipeMenuView.weightSum = swipeActions.size.toFloat()

      // Swipe type: 4 for a single action, 1 for several actions
      swipeMenuView.setSwipeType(if(swipeActions.size == 1) {
        swipeMenuView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        4
      }else{
        // With several actions the container is limited to the layout's maximum swipe width
        // instead of filling the row.
        swipeMenuView.layoutParams.width = swipeMenuLayout!!.maxSwipeForSwipeMenuView.toInt()
        1
      })
    }

    // Hides every child beyond the action count. With a null list this starts at 0 and hides them
    // all.
    var index = swipeActions?.size ?: 0
    val count = swipeMenuView.childCount
    while (index < count) {
      swipeMenuView.getChildAt(index).visibility = View.GONE
      index += 1
    }
  }

  /**
   * The checkbox is updated in both styles, but border and triangle colours change only when
   * isPadding is set. Deselection resets both to the cardview_bulkselection_color resource.
   */
  fun setSelection(isSelected:Boolean, color: Int) {
    if(isPadding) {
      var triangle: GradientDrawable? = null
      if (this.cardLayoutBulkScreenCheckBoxContainer?.background != null) {
        // The triangle is the GradientDrawable inside the RotateDrawable layer with id
        // bulkActionTriangle; any other background structure makes these casts throw.
        triangle = (((cardLayoutBulkScreenCheckBoxContainer!!.background as LayerDrawable).findDrawableByLayerId(R.id.bulkActionTriangle) as RotateDrawable).drawable) as GradientDrawable
      }
      if (isSelected) {
        cardLayoutBulkScreenCheckBoxView?.visibility = View.VISIBLE
        itemContentView?.borderColor = color
        triangle?.setColor(color)
      } else {
        cardLayoutBulkScreenCheckBoxView?.visibility = View.GONE
        itemContentView?.borderColor = ContextCompat.getColor(context, R.color.cardview_bulkselection_color)
        triangle?.setColor(ContextCompat.getColor(context, R.color.cardview_bulkselection_color))
      }
    }
    bulkSelectionCheckbox?.isChecked = isSelected
  }

}
