/*
 * Builds one form action button as a LinearLayout. The init block inflates a button template,
 * styles its label, background shape, colours, margins and alignment from the shared ZCTheme
 * settings, and attaches a touch listener that passes presses to the form through
 * ZCFormMethodsInterface. constructLayoutForButton calls setButtonProperties before
 * customizeButtonLayout, and that order matters: the first writes ZCTheme colour and shape fields
 * that the second reads. The ZCButton's disabled and hidden flags are applied at construction and
 * again by rebuildButtonLayout.
 */
package com.zoho.creator.ui.form.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.form.R
import com.zoho.creator.ui.form.ZCFormMethodsInterface

/**
 * The context must be an Activity, because init casts it and customizeButtonLayout casts it again.
 * Any other Context throws ClassCastException.
 */
class ZCButtonLayout(context: Context, private var zcButton: ZCButton, private var zcFormMethodInterface: ZCFormMethodsInterface?) : LinearLayout(context) {

    var linearLayoutForSubmitButton: LinearLayout? = null

    var k: Int = 0

    var buttonPadding = 15

    var submitButtonBackGroundId: Int = 0

    internal var context: Context = context

    internal var id: Int = 0

    var button: LinearLayout? = null

    var layoutForBtnSubmit: LinearLayout? = null

    var buttonTextView: ZCCustomTextView? = null
    var view: View? = null

    var inflater: LayoutInflater? = null

    /**
     * Display density, set at the start of constructLayoutForButton and used to turn dp values
     * into pixels. It is 0 until then, so any conversion done earlier would give 0.
     */
    var scale: Float = 0f

    init {
        // The inflater must be assigned before constructLayoutForButton runs, because that method
        // dereferences it with !!.
        inflater = (context as Activity).layoutInflater
        constructLayoutForButton()
    }
    val buttonType: ZCButtonType
        get() = zcButton.buttonType

    fun getButton_2(): ZCButton {
        return zcButton
    }

    private fun constructLayoutForButton() {
        scale = getContext().resources.displayMetrics.density
        val linearLayoutMainMaterialButton = LinearLayout(getContext())
        linearLayoutMainMaterialButton.orientation = LinearLayout.VERTICAL
        // Runs for every touch event, not only the final one. While the button is clickable, each
        // event sets the loader text (updating, submitting or loading) and calls keyboard(), but
        // the click is only recorded on ACTION_UP. Returning false leaves the event unconsumed.
        // The interface is dereferenced with !!, so it must be non-null whenever the button can be
        // touched.
        val onTouchListenerForButton = OnTouchListener { view, event ->
            if (!zcButton.isButtonClickDisabled) {
                // form type 3 is an edit form, so submitting means updating
                if (zcButton.buttonType == ZCButtonType.SUBMIT && zcFormMethodInterface!!.loadedForm != null && zcFormMethodInterface!!.loadedForm!!.formType == 3) {
                    ZCBaseUtil.setLoaderText(resources.getString(R.string.form_label_updating) + "...")
                } else if (zcButton.buttonType == ZCButtonType.SUBMIT) {
                    ZCBaseUtil.setLoaderText(resources.getString(R.string.form_label_submitting) + "...")
                } else {
                    ZCBaseUtil.setLoaderText(resources.getString(R.string.ui_label_loading) + "...")
                }
                zcFormMethodInterface!!.keyboard()
                if (event.action == MotionEvent.ACTION_UP) {
                    zcFormMethodInterface!!.setButtonClickDone(true)
                    zcFormMethodInterface!!.setZCButton(zcButton)
                    zcFormMethodInterface!!.requestFocusToDummyView()
                    // When delugeExectionThreadPoolSize is non-zero, only the loading state and
                    // submit progress bar are turned on, and doButtonClick is not called from
                    // here. At 0 the click runs immediately.
                    if (zcFormMethodInterface!!.delugeExectionThreadPoolSize() != 0) {
                        ZCBaseUtil.setShowLoading(true)
                        zcFormMethodInterface!!.showSubmitProgressBar(true)
                    }
                    if (zcFormMethodInterface!!.delugeExectionThreadPoolSize() == 0) {
                        zcFormMethodInterface!!.doButtonClick(zcButton, true)
                    }
                }
            }
            false
        }
        view = inflater!!.inflate(R.layout.layout_for_button_submit, null)

        linearLayoutForSubmitButton = view!!.findViewById<View>(R.id.linearlayoutForBtnSubmit) as LinearLayout
        button = view!!.findViewById<View>(R.id.buttonSubmit) as LinearLayout
        layoutForBtnSubmit = view!!.findViewById<View>(R.id.layoutForBtnSubmit) as LinearLayout
        buttonTextView = view!!.findViewById<View>(R.id.buttonTextView) as ZCCustomTextView
        button!!.gravity = Gravity.CENTER
        buttonTextView!!.setTextColor(ZCBaseUtilKt.getColorOnAppThemeColor(context))
        buttonTextView!!.text = zcButton.name
        // Horizontal padding is buttonPadding dp and vertical padding is 5 dp. At density 2.0 that
        // gives 30 px by 10 px.
        buttonTextView!!.setPadding(
            (buttonPadding * scale).toInt(), (5 * scale).toInt(),
            (buttonPadding * scale).toInt(), (5 * scale).toInt()
        )
        buttonTextView!!.gravity = Gravity.CENTER
        val zcAndroidTheme = context.getZCAndroidTheme()
        // When a ZC Android theme is available, its on-primary text colour overrides the colour
        // set above. setButtonProperties then overrides it again for button types other than
        // SUBMIT and BUTTON.
        zcAndroidTheme?.let { buttonTextView!!.setTextColor(it.textColorOnPrimary) }
        button!!.isFocusable = true
        button!!.isFocusableInTouchMode = true
        layoutForBtnSubmit!!.setPadding(0, 0, 0, 0)
        setButtonProperties()
        customizeButtonLayout()
        button!!.isFocusableInTouchMode = false
        button!!.setOnTouchListener(onTouchListenerForButton)
        if (zcButton.isDisabled) {
            // A zero-length AlphaAnimation with fillAfter keeps the disabled button drawn at 20%
            // opacity as a static dimmed look.
            val alpha = AlphaAnimation(1f, 0.2f)
            alpha.duration = 0
            alpha.fillAfter = true
            button!!.startAnimation(alpha)
            button!!.isEnabled = false
        } else {
            button!!.isEnabled = true
            linearLayoutForSubmitButton!!.clearAnimation()
        }
        if (zcButton.isHidden) {
            button!!.visibility = GONE
        } else {
            button!!.visibility = VISIBLE
        }
        // idleLinearlayoutParams is a getter, so each addView call receives a fresh MATCH_PARENT
        // params object.
        linearLayoutMainMaterialButton.addView(linearLayoutForSubmitButton, idleLinearlayoutParams)
        addView(linearLayoutMainMaterialButton, idleLinearlayoutParams)

    }

    /**
     * Writes global ZCTheme fields, so the values persist for every later reader, not just this
     * button. SUBMIT and BUTTON get the placeholder "theme", which customizeButtonLayout treats as
     * "use the app theme colour" because it has no leading "#". Other types get resetButtonColor
     * prefixed with "#", plus the reset text colour. Shape is set to 1, so during construction
     * customizeButtonLayout takes the 4 dp corner branch.
     */
    fun setButtonProperties() {
        if (zcButton.buttonType == ZCButtonType.SUBMIT || zcButton.buttonType == ZCButtonType.BUTTON) {
            ZCTheme.buttonPrimaryColor = "theme"
            ZCTheme.buttonSecondaryColor = "theme"
        } else {
            ZCTheme.buttonPrimaryColor = "#" + ZCTheme.resetButtonColor
            ZCTheme.buttonSecondaryColor = "#" + ZCTheme.resetButtonColor
            buttonTextView!!.setTextColor(resources.getColor(R.color.reset_button_text_color))
        }
        ZCTheme.buttonShape = 1
    }

    fun customizeButtonLayout() {
        var buttonBackground = getContext().resources.getDrawable(R.drawable.material_button_bg) as LayerDrawable
        // position 3 is the full-width canvas button
        if (ZCTheme.buttonPosition == 3) {
            buttonBackground = getContext().resources.getDrawable(R.drawable.material_button_bg_without_shadow) as LayerDrawable
        }
        // mutate() gives this drawable its own state, so the corner radius and colours set below
        // do not leak into other drawables loaded from the same resource.
        buttonBackground.mutate()
        val buttonLayoutParms = button!!.layoutParams as LinearLayout.LayoutParams
        val buttonTextViewLayoutParms = buttonTextView!!.layoutParams as LinearLayout.LayoutParams
        if (ZCTheme.buttonPosition == 3) {
            buttonLayoutParms.width = LayoutParams.MATCH_PARENT
        } else {
            // buttonWidth is a percentage of the device width, applied as a minimum width. For
            // example, 50 on a 1080 px wide screen gives mwp 0.5 and a minimum of 540 px. A value
            // of 0 leaves the width unchanged.
            if (ZCTheme.buttonWidth != 0) {
                val deviceSize = ZCBaseUtil.getDeviceSize(context)
                val mwp = ZCTheme.buttonWidth / 100f
                linearLayoutForSubmitButton!!.measure(0, 0)
                button!!.minimumWidth = (deviceSize.x * mwp).toInt()
            }
        }
        layoutForBtnSubmit!!.setPadding(0, 0, 0, 0)
        // Margins are in dp: 4 on each side and 6 below for the left, right and center positions.
        // The canvas position drops both to 0.
        var bottom = 6
        val top = 0
        var sideMargin = 4
        // positions: 1 left, 2 right, 0 center, 3 canvas
        if (ZCTheme.buttonPosition == 1) {
            layoutForBtnSubmit!!.gravity = Gravity.LEFT or Gravity.START
        } else if (ZCTheme.buttonPosition == 2) {
            layoutForBtnSubmit!!.gravity = Gravity.RIGHT or Gravity.END
        } else if (ZCTheme.buttonPosition == 0) {
            layoutForBtnSubmit!!.gravity = Gravity.CENTER
        } else if (ZCTheme.buttonPosition == 3) {
            layoutForBtnSubmit!!.gravity = Gravity.CENTER
            bottom = 0
            sideMargin = 0
        }
        buttonLayoutParms.setMargins(
            (sideMargin * scale).toInt(), (top * scale).toInt(), (sideMargin * scale).toInt(),
            (bottom * scale).toInt()
        )
        button!!.layoutParams = buttonLayoutParms
        val backgroundGradiantDrawable: Drawable = buttonBackground
            .findDrawableByLayerId(R.id.buttonBGItem)
        // The cast assumes the buttonBGItem layer in both background resources is a
        // GradientDrawable; anything else throws ClassCastException.
        val roundDarwable =
            backgroundGradiantDrawable as GradientDrawable
        // Canvas buttons keep whatever corner radius the drawable resource already defines.
        if (ZCTheme.buttonPosition != 3) {
            // shapes: 1 standard, 2 pill
            var cornerRadius = 0
            if (ZCTheme.buttonShape == 1) {
                cornerRadius = 4
            } else if (ZCTheme.buttonShape == 2) {
                // For the pill shape the radius is half the measured height. A 40 px high button
                // gives 20, which is then multiplied by scale below.
                button!!.measure(0, 0)
                val btnHeight = button!!.measuredHeight
                cornerRadius = btnHeight / 2
            }
            roundDarwable.cornerRadius = cornerRadius * scale
        }
        roundDarwable.orientation = GradientDrawable.Orientation.LEFT_RIGHT
        val defaultColor = ZCBaseUtil.getThemeColor(context as Activity)
        val defaultSecondaryColor = ZCBaseUtil.getThemeColor(context as Activity)
        // Builds a two-stop left-to-right gradient. Any colour string without a leading "#" falls
        // back to the app theme colour, and both fallbacks are the same value, so the theme path
        // paints a flat fill. Color.parseColor throws IllegalArgumentException for a malformed "#"
        // value, such as a bad resetButtonColor.
        roundDarwable.colors = intArrayOf(
            if (ZCTheme.buttonPrimaryColor
                    .startsWith("#")
            ) Color.parseColor(ZCTheme.buttonPrimaryColor) else defaultColor,
            if (ZCTheme.buttonSecondaryColor
                    .startsWith("#")
            ) Color.parseColor(ZCTheme.buttonSecondaryColor) else defaultSecondaryColor
        )
        button!!.background = buttonBackground
    }

    private val idleLinearlayoutParams: LinearLayout.LayoutParams
        get() = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return super.onInterceptTouchEvent(ev)
    }


    /**
     * Reapplies only the disabled and hidden state from zcButton, leaving the text, colours and
     * shape as built. Does nothing while button is null.
     */
    fun rebuildButtonLayout() {
        if (button != null) {
            if (zcButton.isDisabled) {
                val alpha = AlphaAnimation(1f, 0.2f)
                alpha.duration = 0
                alpha.fillAfter = true
                button!!.startAnimation(alpha)
                button!!.isEnabled = false
            } else {
                button!!.isEnabled = true
                button!!.clearAnimation()
            }
            if (zcButton.isHidden) {
                button!!.visibility = GONE
            } else {
                button!!.visibility = VISIBLE
            }
        }
    }
}
