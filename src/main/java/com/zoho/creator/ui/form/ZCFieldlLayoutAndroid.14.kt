package com.zoho.creator.ui.form

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.ui.base.ZCCustomEditText

// Layout view for a single form field. A short, still press on a disabled field is treated
// as a tap and shows the fragment's snackbar.
class ZCFieldlLayoutAndroid
 : LinearLayout {
	private val fragment: FormFragment?
	private val zcField: ZCField?
	private var v: View? = null
	private var pressStartTime: Long = 0
	private var pressedX: Float = 0.0F
	private var pressedY: Float = 0.0F
	private val MAX_CLICK_DURATION: Int
	private val MAX_CLICK_DISTANCE: Int

	fun setMultiselectPopupVisible(visible: Boolean): Unit{}

	companion object {

		fun getInstance(fragment: FormFragment, zcField: ZCField, formLayoutType: Int): ZCFieldlLayoutAndroid {

			var zfl = ZCFieldlLayoutAndroid(fragment, zcField, formLayoutType)

			// Layout must be built before tag and id are set on the returned view.
			zfl.constructLayout()

			zfl.tag = zcField.fieldName
			// Sections never take the shared field_parent id, so lookups by that id find only real
			// fields.
			if (zcField.type != ZCFieldType.SECTION) {
				zfl.id = R.id.field_parent
			}
			return zfl
		}

		fun removeAndReplaceFieldLayout(layoutToRemove: View, layoutToReplace: View) {
			// The replacement takes the removed view's index, keeping field order in the parent.
			val parent = layoutToRemove.parent as ViewGroup
			val indexOfChild = parent.indexOfChild(layoutToRemove)
			parent.removeViewAt(indexOfChild)
			parent.addView(layoutToReplace, indexOfChild)
		}

	}

    var mActivity: AppCompatActivity? = null

    class ChoiceListViewAdapterMultiselect : BaseAdapter() {

    }

	override fun onTouchEvent(ev: MotionEvent): Boolean {
        val field = this.zcField
		if (field != null && field.isDisabled && ZCFieldType.SECTION !== field.type) {
			// Subforms are only handled here while they have no entries
			if (ZCFieldType.SUB_FORM !== field.type || (ZCFieldType.SUB_FORM === field.type && field.getSubFormEntriesSize() == 0)) {
				when (ev.action) {

					MotionEvent.ACTION_DOWN -> {
						pressStartTime = System.currentTimeMillis()
						pressedX = ev.x
						pressedY = ev.y
					}

					MotionEvent.ACTION_UP -> {
						// A press counts as a tap only if it is shorter than MAX_CLICK_DURATION
						// milliseconds and moved less than MAX_CLICK_DISTANCE from the down point.
						var pressDuration = System.currentTimeMillis() - pressStartTime
						if (pressDuration < MAX_CLICK_DURATION && distance(pressedX, pressedY, ev.x, ev.y) < MAX_CLICK_DISTANCE) {
							// Clearing focus from an edit text before showing the snackbar;
							// mActivity must be set before any tap reaches a disabled field, or
							// this throws.
							val focusedView = mActivity!!.currentFocus
							val edit = if (focusedView is ZCCustomEditText) focusedView else null
							edit?.clearFocus()
							fragment?.showSnackbar(v)
							return true
						}
					}

				}
			}
		}
		// Any event not consumed above, including every event on enabled fields, sections and
		// subforms with entries, falls through to the default LinearLayout handling.
		return super.onTouchEvent(ev)
	}

}
