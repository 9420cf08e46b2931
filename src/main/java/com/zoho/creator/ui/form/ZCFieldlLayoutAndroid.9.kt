package com.zoho.creator.ui.form

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.os.Handler
import android.text.InputFilter
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ExpandableHeightListViewConditions
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.interfaces.UIProjectHelper

class ZCFieldlLayoutAndroid : LinearLayout {

	private var isLongPress: Boolean = false
	private var bottomSheetDialogFragment: BottomSheetDialogFragment? = null

	private val formCardRightLeftMargin: Int

	private var recValue: ZCRecordValue? = null
	private var v: View? = null
	private val fragment: FormFragment
	private val zcField: ZCField
	private val formLayoutType: Int
	private val bottomSheetTag: String
	private val inlineChoiceMaxCount: Int

	private var fragmentContext: Context? = null
	internal var mActivity: AppCompatActivity? = null

	private var defaultDisplay: Display? = null

	private var scale: Float = 0.toFloat()


	private fun onInlineChoiceSelected(
		inlineChoiceListView: ExpandableHeightListViewConditions,
		fieldDisplayNameTextView: ZCCustomTextView,
		parent: AdapterView<*>,
		clickedView: View,
		position: Int,
		id: Long
	) {
		requestFocus()
		if (mActivity!!.currentFocus != null) {
			(mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
				.hideSoftInputFromWindow(mActivity!!.currentFocus!!.windowToken, 0)

		}
		fragment.setExitFormWithAlert(true)
		val multiChoiceAdapter = inlineChoiceListView.adapter as MultiChoiceAdapter
		// The adapter's checked state is toggled first and the record's choice values are then
		// replaced with its selection, so the record always mirrors the list.
		multiChoiceAdapter.toggleChecked(position)
		multiChoiceAdapter.notifyDataSetChanged()
		val choiceRecordValuesArrayList = multiChoiceAdapter.selectedItems
		recValue!!.choiceValues = choiceRecordValuesArrayList

		// The previousRecordValue is not updated while rules are running.
		if (!fragment.isRulesRunning && ZCFieldType.isSingleChoiceField(zcField.type)) {
			// Kept in step with the current value only for single choice fields, so the previous
			// value lags by one selection while rules run.
			zcField.previousRecordValue!!.choiceValue = zcField.recordValue!!.choiceValue
		}

		// Field actions run only when no rules are already running; the flag is set around the
		// actions and UI rebuild so that nested selections triggered by the rebuild do not start
		// them again.
		if (zcField.isFieldActionsExists && zcField.isConditionField && !fragment.isRulesRunning) {
			fragment.isRulesRunning = true
			zcField.executeFieldActions()
			fragment.reBuildUI()
			fragment.isRulesRunning = false
		}
		if (zcField.descriptiontype == 1) {
			// When the tooltip is already showing, the user-input callback still runs before
			// returning, so a tap never skips it.
			if (toolTipPopUpWindow != null ) {
				if (toolTipPopUpWindow!!.isShowing) {
					fragment.checkAndCallOnUserInput(zcField)
					return
				}
			}
			constructToolTipPopupWindow(fieldDisplayNameTextView, true)
			// The popup is dismissed after 3000 ms; the lambda reads the shared reference at that
			// time, so it closes whichever tooltip is current then, not necessarily the one built
			// here.
			Handler().postDelayed({ toolTipPopUpWindow!!.dismiss() }, 3000)
		}
		fragment.checkAndCallOnUserInput(zcField)
	}

	private fun onMandatoryAlertTap(
		mandatoryAlertView: LinearLayout,
		editText: ZCCustomEditText,
		view: View
	) {
		requestFocus()
		val choicesList = recValue!!.choices
		if (mandatoryAlertView.visibility == View.VISIBLE) {
			mandatoryAlertView.visibility = View.GONE
			clearColorFiter(editText)
		}
		ZCBaseUtil.setUserObject("choiceValue", recValue)
		if (zcField.isSubformField) {
			ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
		}
		// Lookups, multi-select types and lists longer than inlineChoiceMaxCount open a bottom
		// sheet instead of choosing inline; the shared user objects are set first for that sheet
		// to read.
		if (zcField.isLookup || zcField.type == ZCFieldType.MULTISELECT
			|| zcField.type == ZCFieldType.USERS_MULTISELECT || choicesList.size > inlineChoiceMaxCount) {

			ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
			ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", fragment)
			// A visible sheet is not shown a second time on repeated taps.
			if (bottomSheetDialogFragment != null && bottomSheetDialogFragment!!.isVisible) {
				return
			}
			bottomSheetDialogFragment = MultiSelectBottomSheetFragment(fragment, recValue, formLayoutType)
			bottomSheetDialogFragment!!.show(mActivity!!.supportFragmentManager, bottomSheetTag)
		}
	}

	private fun addMandatorySymbolToDisplayName(displayName: String): String {
		return "$displayName<font color=#ea3030> *</font>"
	}

	@SuppressLint("NewApi")
	private fun setGravityForDisplayName(view: ZCCustomTextView) {
		if (formLayoutType == 2) {
			view.gravity = Gravity.START
			view.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
		} else {
			view.gravity = Gravity.END
			view.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
		}
	}

	private fun measureAndSetFieldValueLayoutMinHeight(view: ZCCustomTextView) {
		// The display name may take 40% of the screen width left after the card margin; for
		// example a 1080 px display with a 16 dp margin at scale 3.0 gives (1080 - 48) * 0.4 = 412
		// px.
		val fieldLayoutMaxWidth =
			((defaultDisplay!!.width - ((formCardRightLeftMargin * scale) + 0.5f).toInt())) * 0.4
		view.measure(
			View.MeasureSpec.makeMeasureSpec(
				fieldLayoutMaxWidth.toInt(),
				View.MeasureSpec.AT_MOST
			),
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
		)
		val measuredFieldLayoutFieldDisplayNameHeight = view.measuredHeight
		// 48 dp converted to pixels with rounding; the field layout is raised only when the
		// measured name is taller than this.
		val minHeight = (48 * scale + 0.5f).toInt()

		val fieldLayout = v!!.findViewById<View>(R.id.fieldLayout) as View
		if (measuredFieldLayoutFieldDisplayNameHeight > minHeight) {
			// ConstraintLayout keeps its own minimum height, so setMinHeight is used for it rather
			// than the View minimum.
			if (fieldLayout is ConstraintLayout) {
				fieldLayout.setMinHeight(measuredFieldLayoutFieldDisplayNameHeight)
			} else {
				fieldLayout.minimumHeight = measuredFieldLayoutFieldDisplayNameHeight
			}
		}
	}

	fun gainFocusOnTapOfToolTipMessage(
		toolTipView: View,
		fieldValueEditText: ZCCustomEditText
	) {
		toolTipView.setOnClickListener {
			fieldValueEditText.requestFocus()
			val imm =
				context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			imm.showSoftInput(fieldValueEditText, InputMethodManager.SHOW_IMPLICIT)
		}
	}

	private fun setFieldProperties(text: ZCCustomEditText, layout: LinearLayout) {
		text.setOnFocusChangeListener { view, hasFocus ->

			if (zcField.descriptiontype == 1) {
				if (hasFocus) {
					if (toolTipPopUpWindow != null) {
						if (toolTipPopUpWindow!!.isShowing) {
							toolTipPopUpWindow!!.dismiss()
						}
					}
					constructToolTipPopupWindow(view, false)
				} else {
					if (toolTipPopUpWindow != null) {
						if (toolTipPopUpWindow!!.isShowing) {
							toolTipPopUpWindow!!.dismiss()
						}
					}
				}

			}
			// The keyboard is hidden only when focus did not move to another ZCCustomEditText, and
			// not on a back press; the back flag is then reset for the next focus change.
			if (!fragment.isBackButtonPressed) {
				if (mActivity!!.currentFocus !is ZCCustomEditText) {

					if (fragment.getExtraView() != null) {
						fragment.getExtraView()!!.visibility = View.GONE
					}
					fragment.setIgnoreOnSoftKeyBoardHideFocusHandling(true)
					val imm =
						mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
				}
			}
			fragment.setBackButtonPressed(false)
			// Validation runs on focus loss, except during a UI rebuild, when focus changes come
			// from views being recreated.
			if (!hasFocus && !fragment.isRebuildingUI) {
				if (zcField.type == ZCFieldType.PHONE_NUMBER) {

					val dialCodeEditText =
						v!!.findViewById<View>(R.id.fieldValueEditTextDialCode) as ZCCustomEditText

					val dialCode = dialCodeEditText.text.toString()
					val phoneNumberToValidate = text.text.toString()
					// An empty phone number is not checked; otherwise dial code and number are
					// validated together, and the error is shown and recorded on the value.
					if (phoneNumberToValidate.length > 0 && !ZCFormUtil.validatePhoneNumber(
							dialCode + phoneNumberToValidate
						)
					) {
						layout.visibility = View.VISIBLE
						val mandatoryTextView = v!!.findViewById<View>(R.id.mandatoryAlertTextView) as ZCCustomTextView
						mandatoryTextView.visibility = View.VISIBLE
						mandatoryTextView.text =
							resources.getString(R.string.form_field_phonenumber_enteravalidphonenumber)
						// The alert tint is drawn on the field background only for layout type 1;
						// mutate keeps the tint off other views sharing the drawable.
						if (formLayoutType == 1) {
							val backgroundDrawable = text.background
							backgroundDrawable.mutate()
							backgroundDrawable.setColorFilter(
								resources.getColor(R.color.form_mandatory_fields_alert_color),
								PorterDuff.Mode.SRC_ATOP
							)
						}
						if (recValue != null) {
							recValue!!.setErrorOccured(true)
						}
					} else {
						layout.visibility = View.GONE
						clearColorFiter(dialCodeEditText)
						clearColorFiter(text)
						if (recValue != null) {
							recValue!!.setErrorOccured(false)
						}
					}
				}
				if (zcField.type == ZCFieldType.ADDRESS && zcField.isCaptureGeoCoordinates) {
					ZCBaseUtil.setUserObject("ADDRESS_FIELD_COORDINATES_UI_OBJECT" + zcField.fieldName, this)
				} else if (zcField.type == ZCFieldType.CURRENCY) {

					// On leaving a currency field the value is reformatted with separators; a null
					// result leaves the typed text as it is.
					val appendedValue = ZOHOCreator.validateCurrencyValue(
						text.text.toString(), zcField.numberFormat
					)
					if (appendedValue != null) {
						text.setText(appendedValue)
					}

				}
				recValue!!.setChoiceValueChange(true, false)
				fragment.checkAndCallOnUserInput(zcField)
				fragment.clearSuggestions()
			} else {
				fragment.dismissSnackbarIfShowing()
				if (layout.visibility == View.VISIBLE) {
					layout.visibility = View.GONE
					if (zcField.type != ZCFieldType.DROPDOWN) {
						clearColorFiter(text)
					}
				}
				fragment.checkForScannedValuesList(zcField, text, recValue, this)

				// Layout types 2 and 3 scroll to the field directly; the others record the field
				// position only while the keyboard height is still zero, for use once the keyboard
				// opens.
				if (formLayoutType == 2 || formLayoutType == 3) {
					doScroll(view)
					isLongPress = false
				} else if (ZCFieldType.isNumberField(zcField.type) || ZCFieldType.PHONE_NUMBER == zcField.type) {
					if (ZCFormUtil.getKeyboardHeightForNumberPad(mActivity!!) == 0) {
						fragment.setFocusedField(zcField)
						val location = IntArray(2)
						view.getLocationOnScreen(location)
						fragment.setfocusedFieldLocation(location[1])
					}
				} else if (ZCFormUtil.getKeyboardHeight(fragmentContext!!) == 0) {
					fragment.setFocusedField(zcField)
					val location2 = IntArray(2)
					view.getLocationOnScreen(location2)
					fragment.setfocusedFieldLocation(location2[1])
				}
				// Removes the thousand separators from a non-empty currency value while editing.
				if (zcField.type == ZCFieldType.CURRENCY && zcField.numberFormat != 0
					&& (text.text.toString().length != 0)
				) {
					text.setText(
						text.text.toString().replace(
							ZCField.getThousandSeparatorForFormat(
								zcField.numberFormat
							), ""
						)
					)
				}
			}
		}
		text.setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				val assisst = ZCBaseDelegate.getHelper(UIProjectHelper::class.java)
				if (assisst.isApplicationDashBoardActivity(mActivity)) {
					assisst.makeBottomBarVisibileForApplicationDashBoard(mActivity)
				}
				requestFocus()
			}
			// Returning false lets the default editor action handling still run.
			false
		}

		text.setOnLongClickListener { view ->
			isLongPress = true
			// Returning false lets the normal long-press behaviour, such as text selection, still
			// happen.
			false
		}
	}

	fun setMaxCharInputFilter(editText: ZCCustomEditText) {
		// Number fields limit digits and decimal places through their own filter; this replaces
		// all existing filters.
		if (ZCFieldType.isNumberField(zcField.type)) {
			if (ZCFieldType.CURRENCY == zcField.type) {
				editText.filters = arrayOf<InputFilter>(
					CurrencyDigitsInputFilter(
						zcField.maxChar,
						zcField.maxDecimalCharLength,
						zcField.numberFormat
					)
				)
			} else {
				editText.filters = arrayOf<InputFilter>(
					DecimalDigitsInputFilter(
						zcField.maxChar,
						zcField.maxDecimalCharLength
					)
				)
			}
		} else {
			editText.filters = setMaxChar(zcField.maxChar)
		}
	}


	/**
	 * Builds the input filters that limit the characters entered in a TextView.
	 * @param length Maximum characters allowed to be entered in a TextView
	 * @return the input filters, empty for multi line and rich text fields
	 */
	private fun setMaxChar(length: Int): Array<InputFilter> {
		// Multi line and rich text fields get no length limit.
		return if (zcField.type == ZCFieldType.MULTI_LINE || zcField.type == ZCFieldType.RICH_TEXT) {
			arrayOf()
		} else arrayOf<InputFilter>(InputFilter.LengthFilter(length))
	}

	companion object{
		/**
		 * Held in the companion object, so one popup is shared by every field layout; showing a
		 * tooltip for one field replaces the reference another field may still be showing.
		 */
		private var toolTipPopUpWindow: PopupWindow?=null
	}

}
