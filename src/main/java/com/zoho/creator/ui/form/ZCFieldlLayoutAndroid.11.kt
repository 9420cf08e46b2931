package com.zoho.creator.ui.form

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.widget.NestedScrollView
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCSubField
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCCustomEditText

class ZCFieldlLayoutAndroid : LinearLayout {


    private var v: View? = null

    val formLayoutType: Int

    /**
     * Read by doScroll to skip keyboard sizing and the suggestion bar slide while a long press is
     * in progress.
     */
    var isLongPress: Boolean = false
        private set
    internal var mActivity: AppCompatActivity? = null
    /**
     * Multiplier for the 53 fallback bar height in doScroll; it stays 0 unless assigned elsewhere.
     */
    private var scale: Float = 0.toFloat()


    /**
     * Keeps the focused editor visible above the soft keyboard and the suggestion bar. Requires
     * mActivity to be set; the activity must contain R.id.scrollview, and in the scrolling branch
     * the fragment's extraView must be non-null.
     */
    fun doScroll(editTextView: View) {

        mActivity!!.let {
            val mScrollView = it.findViewById<NestedScrollView>(R.id.scrollview)

            val suggestionParentLayout = it.findViewById<RelativeLayout>(R.id.suggestions_parent_layout)

            this@ZCFieldlLayoutAndroid.fragment.extraView

            val location = IntArray(2)
            editTextView.getLocationOnScreen(location)

            val screenHeight = editTextView.rootView.height

            // Extra margin scrolled past the keyboard so the field is not flush with its top edge;
            // layout type 1 uses 45 dp, others 30 dp.
            val scrollValue = (if (this.formLayoutType == 1) {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 45f, this@ZCFieldlLayoutAndroid.fragment.resources.displayMetrics)
            } else {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30f, this@ZCFieldlLayoutAndroid.fragment.resources.displayMetrics)
            }).toInt()

            val softKeyboardHeight: Int
            // During a long press no keyboard is expected, so its height counts as zero and the
            // suggestion bar is not moved.
            if (!isLongPress) {
                // Number and phone fields raise a numeric pad whose height is looked up separately
                // from the text keyboard.
                softKeyboardHeight = if (ZCFieldType.isNumberField(zcField.type) || zcField.type == ZCFieldType.PHONE_NUMBER) {
                    ZCFormUtil.getKeyboardHeightForNumberPad(it)
                } else {
                    ZCFormUtil.getKeyboardHeight(it)
                }
            } else {
                softKeyboardHeight = 0
            }

            var suggestionViewBottomPos = 0
            var originalExtraViewPos = 0
            var extraViewHeightIfSuggestionPresent = 0
            if (suggestionParentLayout != null) {

                // Measured with unspecified specs because the bar may be GONE and have no laid-out
                // height yet.
                suggestionParentLayout.measure(0, 0)

                extraViewHeightIfSuggestionPresent = suggestionParentLayout.measuredHeight

                // When measuring yields zero, a fixed 53 scaled by scale is used so the scroll and
                // slide still account for the bar; with scale left at 0 this fallback is also 0.
                if (extraViewHeightIfSuggestionPresent == 0) {
                    extraViewHeightIfSuggestionPresent = (53 * scale).toInt()
                }

                if (!isLongPress) {
                    originalExtraViewPos = suggestionParentLayout.bottom + extraViewHeightIfSuggestionPresent
                    // Distance the bar must travel downward so it sits just above the keyboard:
                    // screen height minus keyboard height minus the bar's current bottom plus its
                    // own height.
                    suggestionViewBottomPos = screenHeight - softKeyboardHeight - originalExtraViewPos
                } else {
                    suggestionViewBottomPos = 0
                }
            }


            // A zero keyboard height with no long press means no usable height was obtained, so
            // the window is resized instead and the fragment is told the focused field and its
            // screen y so it can scroll later.
            if (softKeyboardHeight == 0 && !isLongPress) {
                // Keyboard height unknown: let the window resize for the keyboard
                it.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                this@ZCFieldlLayoutAndroid.fragment.focusedField = zcField
                this@ZCFieldlLayoutAndroid.fragment.setfocusedFieldLocation(location[1])
            } else {
                // The window is left as it is; the inner container is scrolled below
                it.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

                // Shown so the scroll view has room below the last field to scroll it above the
                // keyboard.
                val extraView = this@ZCFieldlLayoutAndroid.fragment.extraView!!

                extraView.visibility = View.VISIBLE


                // Compares the space from the field's top to the screen bottom against what the
                // keyboard and suggestion bar will cover; only when they cover it is the scroll
                // view moved.
                if (screenHeight - location[1] < softKeyboardHeight + extraViewHeightIfSuggestionPresent) {
                    // The overshoot is how far the keyboard plus suggestion bar reach above the
                    // field's top; e.g. screen 2000, field at 1500, keyboard 700, bar 150 gives
                    // 850 - 500 = 350, plus the 30 or 45 dp margin. The 200 ms delay lets the new
                    // soft input mode take effect before scrolling.
                    Handler().postDelayed(Runnable { mScrollView.scrollBy(0, softKeyboardHeight + extraViewHeightIfSuggestionPresent - (screenHeight - location[1]) + scrollValue) }, 200)
                }


                // Hide the suggestions bar and slide it back into place after a short delay
                if (suggestionParentLayout != null) {
                    // The cast throws if this view is absent or of another type, even though the
                    // value is not used afterwards.
                    val mScrollLayoutParent1 = it.findViewById<View>(R.id.linearlayout_scrollview) as SoftKeyboardHandledLinearLayout
                    val s = AnimatorSet()
                    // The slide runs from translationY 0 to suggestionViewBottomPos; the bar is
                    // hidden first and made visible only when the animation starts, so it does not
                    // flash at its old position.
                    val suggestionAnim = ObjectAnimator.ofFloat(suggestionParentLayout, "translationY", 0f, suggestionViewBottomPos.toFloat())
                    suggestionParentLayout.visibility = View.GONE
                    Handler().postDelayed({
                        suggestionParentLayout.visibility = View.VISIBLE
                        s.playTogether(suggestionAnim)
                        s.setInterpolator(DecelerateInterpolator())
                        s.setDuration(200).start()
                    }, 200)
                }
            }
        }

    }

    /**
     * Shows or hides the whole field, then, for NAME and ADDRESS fields, each sub field view by
     * matching the sub field's link name against the field's label name for that part. A hidden
     * field skips the sub field pass, leaving their visibility as it was.
     */
    fun setFieldVisiblity(zcField: ZCField) {
        if (zcField.isHidden) {
            setVisibility(View.GONE)
        } else {
            setVisibility(View.VISIBLE)
            if (zcField.type == ZCFieldType.NAME) {
                // Layout type 1 toggles the single edit text of each part, found under this
                // layout.
                if (this.formLayoutType == 1) {
                    // Null entries in the sub field list are skipped; a sub field matching no
                    // enabled part leaves every view unchanged.
                    for (i in 0..zcField.zcSubFieldsList.size - 1) {
                        if (zcField.zcSubFieldsList.get(i) != null) {
                            if (zcField.isPrefix() && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.prefixLabelName) {
                                val prefixEdittext = findViewById<View>(R.id.fieldValueEditTextPrefix) as ZCCustomEditText
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    prefixEdittext.visibility = View.GONE
                                } else {
                                    prefixEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isFirstName() && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.firstNameLabelName) {
                                val firstNameEdittext = findViewById<View>(R.id.fieldValueEditTextFirstName) as ZCCustomEditText
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    firstNameEdittext.visibility = View.GONE
                                } else {
                                    firstNameEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isLastName() && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.lastNameLabelName) {
                                val lastNameEdittext = findViewById<View>(R.id.fieldValueEditTextLastName) as ZCCustomEditText
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    lastNameEdittext.visibility = View.GONE
                                } else {
                                    lastNameEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isSuffix() && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.suffixLabelName) {
                                val suffixEdittext = findViewById<View>(R.id.fieldValueEditTextSuffix) as ZCCustomEditText
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    suffixEdittext.visibility = View.GONE
                                } else {
                                    suffixEdittext.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
                // Layout types 2 and 3 toggle a constraint Group per part, so the label and input
                // hide together.
                if (formLayoutType == 3 || formLayoutType == 2) {
                    for (i in 0..zcField.zcSubFieldsList.size - 1) {
                        if (zcField.zcSubFieldsList.get(i) != null) {
                            if (zcField.isPrefix() && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.prefixLabelName) {
                                val prefixGroup = findViewById<View>(R.id.prefixGroup) as Group
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    prefixGroup.visibility = View.GONE
                                } else {
                                    prefixGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isFirstName() && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.firstNameLabelName) {
                                // Unlike the prefix group, these lookups go through v, which must
                                // be non-null here or the call throws.
                                val firstNameGroup = v!!.findViewById<View>(R.id.firstNameGroup) as Group
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    firstNameGroup.visibility = View.GONE
                                } else {
                                    firstNameGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isLastName() && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.lastNameLabelName) {
                                val lastNameGroup = v!!.findViewById<View>(R.id.lastNameGroup) as Group
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    lastNameGroup.visibility = View.GONE
                                } else {
                                    lastNameGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isSuffix() && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.suffixLabelName) {
                                val suffixGroup = v!!.findViewById<View>(R.id.suffixGroup) as Group
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    suffixGroup.visibility = View.GONE
                                } else {
                                    suffixGroup.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            } else if (zcField.type == ZCFieldType.ADDRESS) {
                // Same matching as for NAME, over the six address parts, using the edit texts of
                // layout type 1.
                if (this.formLayoutType == 1) {
                    for (i in 0..zcField.zcSubFieldsList.size - 1) {
                        if (zcField.zcSubFieldsList.get(i) != null) {
                            if (zcField.isAddressLine1 && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.addressLine1LabelName) {
                                val addressLine1Edittext = findViewById<View>(R.id.fieldValueEditTextAddressLine1) as ZCCustomEditText
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    addressLine1Edittext.visibility = View.GONE
                                } else {
                                    addressLine1Edittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isAddressLine2 && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.addressLine2LabelName) {
                                val addressLine2Edittext = findViewById<View>(R.id.fieldValueEditTextAddressLine2) as ZCCustomEditText
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    addressLine2Edittext.visibility = View.GONE
                                } else {
                                    addressLine2Edittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isDistrictCity && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.districtCityLabelName) {
                                val cityEdittext = findViewById<View>(R.id.fieldValueEditTextCity) as ZCCustomEditText
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    cityEdittext.visibility = View.GONE
                                } else {
                                    cityEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isStateProvince && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.stateProvinceLabelName) {
                                val stateEdittext = findViewById<View>(R.id.fieldValueEditTextState) as ZCCustomEditText
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    stateEdittext.visibility = View.GONE
                                } else {
                                    stateEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isPostalCode && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.postalCodeLabelName) {
                                val postalCodeEdittext = findViewById<View>(R.id.fieldValueEditTextPostalCode) as ZCCustomEditText
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    postalCodeEdittext.visibility = View.GONE
                                } else {
                                    postalCodeEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isCountry && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.countryLabelName) {
                                val countryEdittext = findViewById<View>(R.id.fieldValueEditTextCountry) as ZCCustomEditText
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    countryEdittext.visibility = View.GONE
                                } else {
                                    countryEdittext.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
                // Address groups for layout types 2 and 3, all looked up through v.
                if (formLayoutType == 3 || formLayoutType == 2) {
                    for (i in 0..zcField.zcSubFieldsList.size - 1) {
                        if (zcField.zcSubFieldsList.get(i) != null) {
                            if (zcField.isAddressLine1 && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.addressLine1LabelName) {
                                val addressLine1Group = v!!.findViewById<View>(R.id.addressLine1Group) as Group
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    addressLine1Group.visibility = View.GONE
                                } else {
                                    addressLine1Group.visibility = View.VISIBLE
                                }
                            } else if (zcField.isAddressLine2 && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.addressLine2LabelName) {
                                val addressLine2Group = v!!.findViewById<View>(R.id.addressLine2Group) as Group
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    addressLine2Group.visibility = View.GONE
                                } else {
                                    addressLine2Group.visibility = View.VISIBLE
                                }
                            } else if (zcField.isDistrictCity && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.districtCityLabelName) {
                                val cityGroup = v!!.findViewById<View>(R.id.cityGroup) as Group
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    cityGroup.visibility = View.GONE
                                } else {
                                    cityGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isStateProvince && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.stateProvinceLabelName) {
                                val stateGroup = v!!.findViewById<View>(R.id.stateGroup) as Group
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    stateGroup.visibility = View.GONE
                                } else {
                                    stateGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isPostalCode && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.postalCodeLabelName) {
                                val poscodeGroup = v!!.findViewById<View>(R.id.postalCodeGroup) as Group
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    poscodeGroup.visibility = View.GONE
                                } else {
                                    poscodeGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isCountry && (zcField.zcSubFieldsList.get(i) as ZCSubField).subFieldLinkName == zcField.countryLabelName) {
                                val countryEdittext = v!!.findViewById<View>(R.id.countryGroup) as Group
                                if ((zcField.zcSubFieldsList.get(i) as ZCSubField).isSubFieldHidden) {
                                    countryEdittext.visibility = View.GONE
                                } else {
                                    countryEdittext.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
