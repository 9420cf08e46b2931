package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.ui.base.CustomTooltipArrowView
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView

// Form-field layout: builds and positions the field's description tooltip
// popup and clears the colour filter on the field's edit text.
class ZCFieldlLayoutAndroid : LinearLayout {

    private val zcField: ZCField

    private val formLayoutType: Int

    /**
     * Multiplier for the dp offsets below. It starts at 0 and this class never changes it, so
     * unless something else assigns it, every (n * scale) offset, the padding and the elevation
     * all come out as 0.
     */
    private var scale: Float = 0.toFloat()

    var mActivity: AppCompatActivity? = null

    /**
     * Its width centres the tooltip in the default layout. Nothing in this class assigns it, so it
     * must be set before a call that takes the default-layout path, or the !! throws.
     */
    private var fieldLinearlayout: View? = null

    constructor(context: Context?, zcField: ZCField, formLayoutType: Int) : super(context) {
        this.zcField = zcField
        this.formLayoutType = formLayoutType
    }

    fun constructToolTipPopupWindow(editTextView: View, showDown: Boolean) {
        // Each call replaces the shared popup without dismissing the previous one, so the earlier
        // popup stays on screen until it is dismissed elsewhere.
        toolTipPopUpWindow = PopupWindow(this.getContext())
        val locOfViewInWindow = IntArray(2)

        // Screen coordinates, not window coordinates, despite the variable name. Only the Y value
        // is used below.
        editTextView.getLocationOnScreen(locOfViewInWindow)
        // The context must be an Activity, or this cast throws.
        val layoutInflater = (this.getContext() as Activity).layoutInflater
        val popUpTooltipViewPopup =
            layoutInflater.inflate(R.layout.tooltip_message_with_arrowup_popup, null)
        val tooltipMsg = popUpTooltipViewPopup.findViewById<ZCCustomTextView>(R.id.toolTip_Text_message)
        tooltipMsg.setText(zcField.descriptionMessage)
        tooltipMsg.setTextColor(Color.WHITE)
        toolTipPopUpWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        tooltipMsg.setBackgroundDrawable(
            this.getResources().getDrawable(R.drawable.tooltip_popup)
        )
        val mArrowUp = popUpTooltipViewPopup.findViewById<CustomTooltipArrowView>(R.id.TooltipArrow_Up)
        mArrowUp.setFillColorArrow(Color.parseColor("#616161"))
        mArrowUp.setStrokeWidth(0.toDouble())
        mArrowUp.setDisableArrowShadowLayer(true)

        val mArrowDown = popUpTooltipViewPopup.findViewById<CustomTooltipArrowView>(R.id.TooltipArrow_Down)
        mArrowDown.setFillColorArrow(Color.parseColor("#616161"))
        mArrowDown.setStrokeWidth(0.toDouble())
        mArrowDown.setDisableArrowShadowLayer(true)

        toolTipPopUpWindow!!.setContentView(popUpTooltipViewPopup)
        toolTipPopUpWindow!!.setOutsideTouchable(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tooltipMsg.setElevation(3 * scale)
        }
        // Measuring with unspecified specs gives the popup's natural size, which the offsets below
        // need before it is shown.
        popUpTooltipViewPopup.measure(0, 0)
        editTextView.measure(0, 0)
        // Natural height of the tooltip. popupNewHgt places the tooltip so its bottom meets the
        // field's top, and mCenterValue is the Y just below the field.
        val popupheight = popUpTooltipViewPopup.measuredHeight + 0
        val popupNewHgt = locOfViewInWindow[1] - popupheight
        val mCenterValue = locOfViewInWindow[1] + popupheight
        val mValueAfterDivide = locOfViewInWindow[1]
        // Above or below is chosen by where the field sits on screen: a field whose top is within
        // the keyboard height of the screen top gets the tooltip below it with the up arrow, and
        // any lower field gets it above with the down arrow. mActivity must be set before this
        // call, or the !! throws.
        if (mValueAfterDivide <= ZCFormUtil.getKeyboardHeight(mActivity!!)) {

            mArrowUp.setVisibility(View.VISIBLE)
            mArrowDown.setVisibility(View.GONE)
            // Layout types 2 and 3 position the tooltip relative to the screen width
            if (formLayoutType != 2 && formLayoutType != 3) {
                // Newer SDKs use showAsDropDown with gravity, so offsets are relative to the
                // field. Older ones fall back to showAtLocation with absolute screen coordinates
                // and explicit WRAP_CONTENT sizing.
                if (Build.VERSION.SDK_INT > 19) {
                    if (showDown != true) {
                        toolTipPopUpWindow!!.showAsDropDown(
                            editTextView,
                            fieldLinearlayout!!.width / 2 - popUpTooltipViewPopup.measuredWidth / 2 - (10 * scale).toInt(),
                            editTextView.getScrollY(),
                            Gravity.TOP or Gravity.LEFT
                        )
                    } else {
                        // Pins the arrow to the left edge so it points at the start of the field
                        // when the tooltip is anchored at its left.
                        val arrowIcon = mArrowUp.getLayoutParams() as FrameLayout.LayoutParams
                        arrowIcon.gravity = Gravity.TOP or Gravity.LEFT
                        arrowIcon.leftMargin = (10 * scale).toInt()
                        toolTipPopUpWindow!!.showAsDropDown(
                            editTextView,
                            (20 * scale).toInt(),
                            editTextView.getScrollY(),
                            Gravity.TOP or Gravity.LEFT
                        )
                    }
                } else {
                    toolTipPopUpWindow!!.setWidth(LayoutParams.WRAP_CONTENT)
                    toolTipPopUpWindow!!.setHeight(LayoutParams.WRAP_CONTENT)
                    tooltipMsg.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.NO_GRAVITY,
                        fieldLinearlayout!!.width / 2 - popUpTooltipViewPopup.measuredWidth / 2 + (4 * scale).toInt(),
                        mCenterValue + (10 * scale).toInt()
                    )
                }
            } else {
                // Layout types 2 and 3 offset the tooltip from 40% of the screen width rather than
                // from the field row. For example, on a 1080px screen the offset is 432 +
                // (10*scale + 0.5) rounded down.
                if (Build.VERSION.SDK_INT > 19) {
                    run {
                        if (showDown != true) {
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                (resources.displayMetrics.widthPixels * 0.4).toInt() + (10 * scale + 0.5f).toInt(),
                                editTextView.getScrollY(),
                                Gravity.TOP or Gravity.LEFT
                            )
                        } else if (formLayoutType == 2) {
                            val arrowIcon = mArrowUp.getLayoutParams() as FrameLayout.LayoutParams
                            arrowIcon.gravity = Gravity.TOP or Gravity.LEFT
                            arrowIcon.leftMargin = (10 * scale).toInt()
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                (10 * scale).toInt(),
                                editTextView.getScrollY(),
                                Gravity.TOP or Gravity.LEFT
                            )
                        } else {
                            val arrowIcon = mArrowUp.getLayoutParams() as FrameLayout.LayoutParams
                            arrowIcon.gravity = Gravity.TOP or Gravity.RIGHT
                            arrowIcon.rightMargin = (20 * scale).toInt()
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                -popUpTooltipViewPopup.measuredWidth,
                                editTextView.getScrollY(),
                                Gravity.TOP or Gravity.RIGHT
                            )
                        }
                    }
                } else {
                    toolTipPopUpWindow!!.setWidth(LayoutParams.WRAP_CONTENT)
                    toolTipPopUpWindow!!.setHeight(LayoutParams.WRAP_CONTENT)
                    tooltipMsg.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.LEFT or Gravity.TOP,
                        (resources.displayMetrics.widthPixels * 0.4).toInt() + (10 * scale + 0.5f).toInt(),
                        popupNewHgt + (85 * scale).toInt()
                    )
                }
            }
        } else {
            mArrowUp.setVisibility(View.GONE)
            mArrowDown.setVisibility(View.VISIBLE)
            if (formLayoutType != 2 && formLayoutType != 3) {
                if (Build.VERSION.SDK_INT > 19) {
                    when {
                        showDown == true -> {
                            val arrowIcon = mArrowDown.getLayoutParams() as FrameLayout.LayoutParams
                            arrowIcon.gravity = Gravity.BOTTOM or Gravity.LEFT
                            arrowIcon.leftMargin = (10 * scale).toInt()
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                (20 * scale).toInt(),
                                editTextView.getScrollY() - editTextView.getMeasuredHeight() - popupheight,
                                Gravity.TOP or Gravity.LEFT
                            )
                        }
                        zcField.type == ZCFieldType.NAME || zcField.type == ZCFieldType.ADDRESS || zcField.type == ZCFieldType.URL -> {
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                fieldLinearlayout!!.width / 2 - popUpTooltipViewPopup.measuredWidth / 2 - (10 * scale).toInt(),
                                editTextView.getScrollY() - editTextView.getMeasuredHeight() - popUpTooltipViewPopup.height - (45 * scale).toInt(),
                                Gravity.TOP or Gravity.LEFT
                            )
                        }
                        else -> run {
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                fieldLinearlayout!!.width / 2 - popUpTooltipViewPopup.measuredWidth / 2 - (10 * scale).toInt(),
                                editTextView.getScrollY() - editTextView.getMeasuredHeight() - popupheight,
                                Gravity.TOP or Gravity.LEFT
                            )
                        }
                    }
                } else {
                    // Uses the measured width here rather than WRAP_CONTENT, unlike the other
                    // pre-20 paths.
                    toolTipPopUpWindow!!.setWidth(popUpTooltipViewPopup.measuredWidth)
                    toolTipPopUpWindow!!.setHeight(LayoutParams.WRAP_CONTENT)
                    tooltipMsg.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.LEFT or Gravity.TOP,
                        fieldLinearlayout!!.width / 2 - popUpTooltipViewPopup.measuredWidth / 2 + (16 * scale + 0.5f).toInt(),
                        popupNewHgt
                    )
                }
            } else {
                if (Build.VERSION.SDK_INT > 19) {
                    when {
                        showDown == true -> {
                            if (formLayoutType == 2) {
                                val arrowIcon = mArrowDown.getLayoutParams() as FrameLayout.LayoutParams
                                arrowIcon.gravity = Gravity.BOTTOM or Gravity.LEFT
                                arrowIcon.leftMargin = (10 * scale).toInt()
                                toolTipPopUpWindow!!.showAsDropDown(
                                    editTextView,
                                    (10 * scale).toInt(),
                                    editTextView.getScrollY() - editTextView.getHeight() - popUpTooltipViewPopup.height - (45 * scale).toInt(),
                                    Gravity.TOP or Gravity.LEFT
                                )
                            } else {
                                val arrowIcon = mArrowDown.getLayoutParams() as FrameLayout.LayoutParams
                                arrowIcon.gravity = Gravity.BOTTOM or Gravity.RIGHT
                                arrowIcon.rightMargin = (20 * scale).toInt()
                                toolTipPopUpWindow!!.showAsDropDown(
                                    editTextView,
                                    -popUpTooltipViewPopup.measuredWidth,
                                    editTextView.getScrollY() - editTextView.getHeight() - popUpTooltipViewPopup.height - (45 * scale).toInt(),
                                    Gravity.TOP or Gravity.RIGHT
                                )
                            }
                        }
                        else -> {
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                (resources.displayMetrics.widthPixels * 0.4).toInt() + (10 * scale + 0.5f).toInt(),
                                editTextView.getScrollY() - editTextView.getHeight() - popUpTooltipViewPopup.height - (45 * scale).toInt(),
                                Gravity.TOP or Gravity.LEFT
                            )
                        }
                    }
                } else {
                    toolTipPopUpWindow!!.setWidth(LayoutParams.WRAP_CONTENT)
                    toolTipPopUpWindow!!.setHeight(LayoutParams.WRAP_CONTENT)
                    tooltipMsg.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.LEFT or Gravity.TOP,
                        (resources.displayMetrics.widthPixels * 0.4).toInt() + (10 * scale + 0.5f).toInt(),
                        popupNewHgt
                    )
                }
            }
        }
    }

    companion object    {
        /**
         * A single popup is shared by every instance of this layout, so showing a tooltip for one
         * field replaces the reference held for any other.
         */
        private var toolTipPopUpWindow: PopupWindow? = null
    }

    /**
     * Only layout type 1 clears the tint. Other types keep their colour filter. The drawable is
     * reset on the view so the cleared filter takes effect.
     */
    fun clearColorFiter(editText: ZCCustomEditText) {
        if (formLayoutType == 1) {
            val background = editText.getBackground()
            // Throws if the edit text has no background.
            background.clearColorFilter()
            editText.setBackgroundDrawable(background)
        }
    }
}
