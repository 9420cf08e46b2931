/*
 * Styles a custom toolbar and the window status bar from the title bar part of the app theme.
 * setTitleBarFromTheme is the full entry point: it works out offline mode from network state and
 * stores the toolbar mode on the CustomSupportToolbar. It then runs status bar colouring, the
 * background drawable and height, title text styling and button layout, and button layout ends in
 * the colour pass. Colours are resolved by the same layering throughout: a base theme colour, then
 * the current application's theme colour, then "#"-prefixed theme strings, then offline colours,
 * then an explicit colour when one is passed. changeToolbarDrawable reruns only the drawable,
 * colour and status bar steps and reads back the stored mode, so it assumes setTitleBarFromTheme
 * has already run on that toolbar.
 */
package com.zoho.creator.ui.base.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.CustomRelativeLayout
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.base.theme.ui.TitleBarThemeConfig

/**
 * Holds no state of its own; results depend only on the arguments, the context's theme and
 * ZOHOCreator.currentApplication at call time, so calling a method again simply reapplies styling.
 */
object CustomToolBarUtil {

    /**
     * Walks the context's theme down to its title bar config; the !! throws NullPointerException
     * when the theme, its UI config or the title bar config is null, so every overload that
     * resolves config from a context needs a themed context.
     */
    private fun getThemeConfigFromContext(context: Context): TitleBarThemeConfig {
        return context.getZCAndroidTheme()?.uiThemeConfig?.titleBarThemeConfig!!
    }

    /**
     * Applies the whole toolbar setup in a fixed order. requestedToolbarState takes the values
     * listed above setCustomToolbarLayout. A statusBarColor of -1 means both the status bar and
     * toolbar colours are derived from the theme; any other value is used as is for both.
     */
    fun setTitleBarFromTheme(paramActivity: Activity, paramToolBar: Toolbar, requestedToolbarState: Int, toolbarTitle: String?, statusBarColor: Int) {
        // Offline means no network, unless a ZCBaseActivity reports it cannot switch to offline
        // mode; in that case the toolbar is styled as online even without network.
        var isOfflineMode = !ZCBaseUtil.isNetworkAvailable(paramActivity)
        if(paramActivity is ZCBaseActivity && !paramActivity.isActivityCanChangeToOfflineMode()){
            isOfflineMode = false
        }
        val titleBarThemeConfig = getThemeConfigFromContext(paramActivity)
        // The cast throws ClassCastException for a plain Toolbar; the rest of this object relies
        // on CustomSupportToolbar's mode, state and bottom-line setters.
        val toolbar = paramToolBar as CustomSupportToolbar
        toolbar.setContentInsetsAbsolute(0, 0);
        // The mode stored here is what changeToolbarDrawable later reads back through
        // getToolbarMode.
        toolbar.setToolbarMode(requestedToolbarState)
        // The activity receives false and the inverse of the computed offline flag; any return
        // value is not used.
        if(paramActivity is ZCBaseActivity){
            //noinspection ResultOfMethodCallIgnored
            paramActivity.setIsOfflineMode(false, !isOfflineMode)
        }

        // The custom root is stretched to fill the toolbar; with content insets zeroed above, it
        // spans the full toolbar width.
        val rl_Custom_Toolbar = toolbar.findViewById(R.id.customToolbarParent) as CustomRelativeLayout
        val toolbarLayoutParams = Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT)
        rl_Custom_Toolbar.layoutParams = toolbarLayoutParams
        // Status bar first, then the background drawable, which also sets the toolbar height and
        // bottom padding from the theme's bar height and border width.
        setStatusBarFromTheme(paramActivity, toolbar, isOfflineMode, statusBarColor, titleBarThemeConfig) //Set StatusBar
        setCustomToolbarDrawable(paramActivity, toolbar, titleBarThemeConfig.isLineDrawnAtBottom, titleBarThemeConfig.hideShadowInToolbar, isOfflineMode, statusBarColor, titleBarThemeConfig) //Set ToolBar Background
        val ll_Custom_Toolbar_Title_Parent = toolbar.findViewById(R.id.customToolbarTitleParentLayout) as CustomRelativeLayout
        val ll_Custom_Toolbar_Title = toolbar.findViewById(R.id.customToolbarTitleLayout) as CustomRelativeLayout
        val layout_Title_Params = ll_Custom_Toolbar_Title.layoutParams as RelativeLayout.LayoutParams
        // Only position 0 marks the title parent as the toolbar title parent layout, and
        // setCustomToolbarLayout skips the start margin for that same value.
        if (titleBarThemeConfig.titleTextPosition == 0) {
            ll_Custom_Toolbar_Title_Parent.setIsThisLayoutIsToolbarTitleParentLayout(true)
        } else {
            ll_Custom_Toolbar_Title_Parent.setIsThisLayoutIsToolbarTitleParentLayout(false)
        }
        // Rules are added to the title layout's existing params; position 0 adds none here, and
        // values other than 0, 1 and 2 leave the params unchanged.
        when (titleBarThemeConfig.titleTextPosition) {
            0, 1 -> {
                layout_Title_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                layout_Title_Params.addRule(RelativeLayout.ALIGN_PARENT_START)
            }
            2 -> {
                layout_Title_Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                layout_Title_Params.addRule(RelativeLayout.ALIGN_PARENT_END)
            }
        }
        ll_Custom_Toolbar_Title.layoutParams = layout_Title_Params
        val title = toolbar.findViewById(R.id.actionBarTitle) as ZCCustomTextView
        title.setIsFixedFontSize(true)
        title.text = toolbarTitle
        // The layout is passed as null with position changes off, so this call only sets the title
        // colour, style and size; position was handled above. The colour set here is later
        // replaced by the colour pass at the end of setCustomToolbarLayout.
        setTitleTextViewPropertiesFromTheme(title, true, null, isChangeTitleTextPosition = false, isOfflineMode = isOfflineMode, titleBarThemeConfig)
        // Runs last: it positions the title parent relative to the action layouts and then applies
        // button and title colours.
        setCustomToolbarLayout(paramActivity, toolbar, requestedToolbarState, isOfflineMode, titleBarThemeConfig)
    }

    /**
     * Convenience overload that resolves the title bar config from the activity's theme.
     */
    fun setStatusBarFromTheme(paramActivity: Activity, toolBar: View, isOfflineMode: Boolean, statusBarColor: Int) {
        setStatusBarFromTheme(paramActivity, toolBar, isOfflineMode, statusBarColor, getThemeConfigFromContext(paramActivity))
    }

    /**
     * Picks the status bar colour by overriding it step by step. Each darkened step scales red,
     * green and blue by 0.7 and truncates, so rgb(200, 100, 50) becomes rgb(140, 70, 35), and
     * Color.rgb makes the result fully opaque. Offline mode replaces everything before it with
     * darkened black, and a statusBarColor other than -1 beats everything.
     */
    fun setStatusBarFromTheme(paramActivity: Activity, toolBar: View, isOfflineMode: Boolean, statusBarColor: Int, themeConfig: TitleBarThemeConfig) {
        val currentApplication = ZOHOCreator.currentApplication
        var calculatedStatusBarColor =
            ZCBaseUtil.getThemeColor(1, paramActivity)
        calculatedStatusBarColor = Color.rgb(
            (Color.red(calculatedStatusBarColor) * 0.7).toInt(),
            (Color.green(calculatedStatusBarColor) * 0.7).toInt(),
            (Color.blue(calculatedStatusBarColor) * 0.7).toInt()
        )
        if (currentApplication != null) {
            calculatedStatusBarColor = ZCBaseUtil.getThemeColor(
                currentApplication.themeColor,
                paramActivity
            )
            calculatedStatusBarColor = Color.rgb(
                (Color.red(calculatedStatusBarColor) * 0.7).toInt(),
                (Color.green(calculatedStatusBarColor) * 0.7).toInt(),
                (Color.blue(calculatedStatusBarColor) * 0.7).toInt()
            )
        }
        // Only "#"-prefixed strings are parsed; a string that starts with "#" but is not a valid
        // colour makes Color.parseColor throw IllegalArgumentException.
        if (themeConfig.titleBarColor.startsWith("#")) {
            calculatedStatusBarColor = Color.parseColor(themeConfig.titleBarColor)
            calculatedStatusBarColor = Color.rgb(
                (Color.red(calculatedStatusBarColor) * 0.7).toInt(),
                (Color.green(calculatedStatusBarColor) * 0.7).toInt(),
                (Color.blue(calculatedStatusBarColor) * 0.7).toInt()
            )
        }
        // A theme statusBarBGColor replaces the darkened title bar colour and is used as given,
        // without darkening.
        if (themeConfig.statusBarBGColor.startsWith("#")) {
            calculatedStatusBarColor = Color.parseColor(themeConfig.statusBarBGColor)
        }
        if (isOfflineMode) {
            calculatedStatusBarColor = Color.BLACK
            // Scaling black by 0.7 leaves it at rgb(0, 0, 0).
            calculatedStatusBarColor = Color.rgb(
                (Color.red(calculatedStatusBarColor) * 0.7).toInt(),
                (Color.green(calculatedStatusBarColor) * 0.7).toInt(),
                (Color.blue(calculatedStatusBarColor) * 0.7).toInt()
            )
        }
        // -1 is the "not given" value, so a caller cannot force the colour whose int is -1 through
        // this parameter.
        if (statusBarColor != -1) {
            calculatedStatusBarColor = statusBarColor
        }
        // Below API 23 neither the colour nor the icon style is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            paramActivity.getWindow().statusBarColor = calculatedStatusBarColor
            // Assigning systemUiVisibility replaces all flags on the root view. Style 4 while
            // online sets light status bar icons; every other case resets to
            // SYSTEM_UI_FLAG_VISIBLE, which also clears flags set elsewhere.
            if (themeConfig.statusBarStyle == 4 && !isOfflineMode) {
                toolBar.rootView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                toolBar.rootView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    /*
    * requestedToolbarState = 0 : no back or done action
    * requestedToolbarState = 1 : back
    * requestedToolbarState = 2 : cancel and done
    * requestedToolbarState = 3 : back and done
    * requestedToolbarState = 4 : close and done
    * requestedToolbarState = 5 : close and done icon
    * */
    fun setCustomToolbarLayout(paramActivity: Activity, mToolbar: Toolbar, requestedToolbarState: Int, isOfflineMode: Boolean, themeConfig: TitleBarThemeConfig) {
        // Builds fresh params for the title parent on each call, so rules from earlier calls do
        // not carry over to it. Only the action layouts named by the state are shown, and state 0
        // hides both. Density turns the dp margins and paddings below into pixels, e.g. 16dp at
        // density 2.75 gives 44 px.
        val density = paramActivity.resources.displayMetrics.density
        val layout_Title = mToolbar.findViewById(R.id.customToolbarTitleParentLayout) as RelativeLayout
        val layout_Params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        layout_Params.addRule(RelativeLayout.CENTER_VERTICAL)
        val titleTextPosition = themeConfig.titleTextPosition
        // The title parent's horizontal span depends on which action layouts are used. It sits
        // between back and done for states 3 to 5, and after back for state 1, in both cases only
        // with the default back button. For state 2 it follows the cancel/done position pair. Any
        // other combination follows the navigation layout.
        if (requestedToolbarState == 1 && themeConfig.isDefaultBackButton) {
            layout_Params.addRule(RelativeLayout.END_OF, R.id.backCancelActionLayout)
            layout_Params.addRule(RelativeLayout.RIGHT_OF, R.id.backCancelActionLayout)
        } else if ((requestedToolbarState == 3 || requestedToolbarState == 4 || requestedToolbarState == 5) && themeConfig.isDefaultBackButton) {
            layout_Params.addRule(RelativeLayout.END_OF, R.id.backCancelActionLayout)
            layout_Params.addRule(RelativeLayout.START_OF, R.id.doneActionLayout)
            layout_Params.addRule(RelativeLayout.RIGHT_OF, R.id.backCancelActionLayout)
            layout_Params.addRule(RelativeLayout.LEFT_OF, R.id.doneActionLayout)
        } else if (requestedToolbarState == 2 && themeConfig.cancelButtonPosition == 1 && themeConfig.doneButtonPosition == 2) {
            layout_Params.addRule(RelativeLayout.END_OF, R.id.backCancelActionLayout)
            layout_Params.addRule(RelativeLayout.START_OF, R.id.doneActionLayout)
            layout_Params.addRule(RelativeLayout.RIGHT_OF, R.id.backCancelActionLayout)
            layout_Params.addRule(RelativeLayout.LEFT_OF, R.id.doneActionLayout)
        } else if (requestedToolbarState == 2 && themeConfig.cancelButtonPosition == 2 && themeConfig.doneButtonPosition == 3) {
            // Cancel at position 2 and done at position 3 put both buttons at the end, with done
            // before cancel, so the title runs from the parent start up to done.
            layout_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            layout_Params.addRule(RelativeLayout.START_OF, R.id.doneActionLayout)
            layout_Params.addRule(RelativeLayout.ALIGN_PARENT_START)
            layout_Params.addRule(RelativeLayout.LEFT_OF, R.id.doneActionLayout)
        } else if (requestedToolbarState == 2 && themeConfig.doneButtonPosition == 2 && themeConfig.cancelButtonPosition == 6) {
            // Done at position 2 and cancel at position 6 put cancel just before done, so the
            // title runs from the parent start up to cancel.
            layout_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            layout_Params.addRule(RelativeLayout.START_OF, R.id.backCancelActionLayout)
            layout_Params.addRule(RelativeLayout.ALIGN_PARENT_START)
            layout_Params.addRule(RelativeLayout.LEFT_OF, R.id.backCancelActionLayout)
        } else {
            layout_Params.addRule(RelativeLayout.END_OF, R.id.navigationLayout)
            layout_Params.addRule(RelativeLayout.RIGHT_OF, R.id.navigationLayout)
        }
        // Position 0 adds no start margin. Other positions use the project helper's margin when it
        // is positive, otherwise 16dp, and the cast requires an AppCompatActivity.
        when (titleTextPosition) {
            0 -> {
            }
            else -> {
                var leftMarginForToolbarTitle = ZCBaseDelegate.getHelper(UIProjectHelper::class.java).getLeftMarginForToolbarTitle(paramActivity as AppCompatActivity)
                if (leftMarginForToolbarTitle > 0) {
                    layout_Params.leftMargin = leftMarginForToolbarTitle
                    layout_Params.marginStart = leftMarginForToolbarTitle
                } else {
                    leftMarginForToolbarTitle = (density * 16).toInt()
                    layout_Params.leftMargin = leftMarginForToolbarTitle
                    layout_Params.marginStart = leftMarginForToolbarTitle
                }
            }
        }
        when (requestedToolbarState) {
            1, 3, 4, 5 -> {
                // In states 3, 4 and 5 the back or close button is set up only when the theme uses
                // the default back button, while state 1 always sets it up. Without the default
                // back button, states 3 to 5 leave the back layout's params and visibility as they
                // were.
                if (themeConfig.isDefaultBackButton || requestedToolbarState == 1) {
                    val layout_Back_Cancel_Action = mToolbar.findViewById(R.id.backCancelActionLayout) as RelativeLayout
                    val layout_Back_Cancel_Action_Params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                    layout_Back_Cancel_Action_Params.addRule(RelativeLayout.CENTER_VERTICAL)
                    val backCancelActionIcon = layout_Back_Cancel_Action.findViewById(R.id.backCancelActionIcon) as ZCCustomTextView
                    val backCancelActionTextView = layout_Back_Cancel_Action.findViewById(R.id.backCancelActionTextView) as ZCCustomTextView
                    backCancelActionTextView.setIsFixedFontSize(true)
                    // Caps follow the global ZCBaseUtil setting. The theme title size set next
                    // does not last: after setTextAppearance the label is set to 14dip bold.
                    ZCBaseUtil.setTextAllCaps(backCancelActionTextView, paramActivity.resources.getString(R.string.ui_label_back), ZCBaseUtil.isToolbarButtonTextCaps())
                    backCancelActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, themeConfig.titleTextSize.toFloat())
                    val padding = (15 * density).toInt()
                    layout_Back_Cancel_Action.setPadding(padding, 0, padding, 0)
                    // States 4 and 5 show a close glyph; the others show a back arrow, mirrored
                    // for right-to-left layouts.
                    if (requestedToolbarState == 4 || requestedToolbarState == 5) {
                        backCancelActionIcon.text = paramActivity.resources.getString(R.string.icon_close)
                    } else {
                        if (ZCBaseUtil.isRTL(backCancelActionIcon)) {
                            backCancelActionIcon.text = paramActivity.resources.getString(R.string.icon_backarrow_rtl)
                        } else {
                            backCancelActionIcon.text = paramActivity.resources.getString(R.string.icon_backarrow)
                        }
                    }
                    backCancelActionIcon.visibility = View.VISIBLE
                    val mFactory = TypefaceManager.getInstance()
                    backCancelActionTextView.setTextAppearance(paramActivity, android.R.attr.textAppearanceMedium)
                    backCancelActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    backCancelActionTextView.typeface = mFactory.getTypeface(paramActivity, ZCCustomTextStyle.BOLD)
                    layout_Back_Cancel_Action.visibility = View.VISIBLE
                    layout_Back_Cancel_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    layout_Back_Cancel_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_START)
                    layout_Back_Cancel_Action.layoutParams = layout_Back_Cancel_Action_Params
                }
                // Only states 3, 4 and 5 show the done action; state 1 leaves the done layout's
                // visibility as it was.
                if (requestedToolbarState == 3 || requestedToolbarState == 4 || requestedToolbarState == 5) {
                    val layout_Done_Action = mToolbar.findViewById(R.id.doneActionLayout) as RelativeLayout
                    val layout_Done_Action_Params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                    layout_Done_Action_Params.addRule(RelativeLayout.CENTER_VERTICAL)
                    val doneActionTextView = layout_Done_Action.findViewById(R.id.doneActionTextView) as ZCCustomTextView
                    doneActionTextView.setIsFixedFontSize(true)
                    ZCBaseUtil.setTextAllCaps(doneActionTextView, doneActionTextView.text.toString(), ZCBaseUtil.isToolbarButtonTextCaps())
                    // State 5 turns the done label into a 16dip font icon. Marking it as a font
                    // icon makes the check below skip the 14dip bold text styling, so the icon
                    // keeps its size and font.
                    if (requestedToolbarState == 5) {
                        doneActionTextView.text = paramActivity.resources.getString(R.string.icon_done)
                        doneActionTextView.setFontIcon(true)
                        doneActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                    } else {
                        doneActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, themeConfig.cancelAndDoneButtonSize.toFloat())
                    }
                    doneActionTextView.visibility = View.VISIBLE
                    // Positions other than 1 and 2 add no horizontal rule, so only CENTER_VERTICAL
                    // applies and the layout sits at the parent's left edge.
                    when (themeConfig.doneButtonPosition) {
                        1 -> {
                            layout_Done_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                            val leftMargin = (16 * density).toInt()
                            // setMargins sets the absolute left margin and marginStart sets the
                            // relative one, so the 16dp gap holds in both left-to-right and
                            // right-to-left layouts.
                            layout_Done_Action_Params.setMargins(leftMargin, 0, 0, 0)
                            layout_Done_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_START)
                            layout_Done_Action_Params.marginStart = leftMargin
                        }
                        2 -> {
                            layout_Done_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            val rightMargin = (16 * density).toInt()
                            layout_Done_Action_Params.setMargins(0, 0, rightMargin, 0)
                            layout_Done_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_END)
                            layout_Done_Action_Params.marginEnd = rightMargin
                        }
                    }
                    if (!doneActionTextView.isFontIcon) {
                        val mFactory = TypefaceManager.getInstance()
                        doneActionTextView.setTextAppearance(paramActivity, android.R.attr.textAppearanceMedium)
                        doneActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                        doneActionTextView.typeface = mFactory.getTypeface(paramActivity, ZCCustomTextStyle.BOLD)
                    }
                    layout_Done_Action.layoutParams = layout_Done_Action_Params
                    layout_Done_Action.visibility = View.VISIBLE
                }
            }
            // State 0 hides both action layouts; the title parent then takes the navigation-layout
            // branch above.
            0 -> {
                val layout_Navigation_Parent = mToolbar.findViewById(R.id.backCancelActionLayout) as RelativeLayout
                val layout_Action_Parent = mToolbar.findViewById(R.id.doneActionLayout) as RelativeLayout
                layout_Navigation_Parent.visibility = View.GONE
                layout_Action_Parent.visibility = View.GONE
            }
            // State 2 shows cancel and done text buttons, placed by the theme's
            // cancelButtonPosition and doneButtonPosition.
            2 -> {
                val layout_Back_Cancel_Action = mToolbar.findViewById(R.id.backCancelActionLayout) as RelativeLayout
                val layout_Back_Cancel_Action_Params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                layout_Back_Cancel_Action_Params.addRule(RelativeLayout.CENTER_VERTICAL)
                val backCancelActionIcon = layout_Back_Cancel_Action.findViewById(R.id.backCancelActionIcon) as ZCCustomTextView
                val backCancelActionTextView = layout_Back_Cancel_Action.findViewById(R.id.backCancelActionTextView) as ZCCustomTextView
                backCancelActionTextView.setIsFixedFontSize(true)
                backCancelActionTextView.text = paramActivity.resources.getString(R.string.ui_label_cancel)
                backCancelActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, themeConfig.cancelAndDoneButtonSize.toFloat())
                backCancelActionTextView.visibility = View.VISIBLE
                // Cancel positions other than 1, 2 and 6 add no horizontal rule, leaving the
                // layout at the parent's left edge.
                when (themeConfig.cancelButtonPosition) {
                    1 -> {
                        layout_Back_Cancel_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        val leftMargin = (16 * density).toInt()
                        layout_Back_Cancel_Action_Params.setMargins(leftMargin, 0, 0, 0)
                        layout_Back_Cancel_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_START)
                        layout_Back_Cancel_Action_Params.marginStart = leftMargin
                    }
                    2 -> {
                        layout_Back_Cancel_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        val rightMargin = (16 * density).toInt()
                        layout_Back_Cancel_Action_Params.setMargins(0, 0, rightMargin, 0)
                        layout_Back_Cancel_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_END)
                        layout_Back_Cancel_Action_Params.marginEnd = rightMargin
                    }
                    // Position 6 puts cancel just before the done layout with a 24dp end margin,
                    // rounded to the nearest pixel: at density 1.5, 24 * 1.5 + 0.5 = 36.5 gives 36
                    // px.
                    6 -> {
                        layout_Back_Cancel_Action_Params.addRule(RelativeLayout.LEFT_OF, R.id.doneActionLayout)
                        val rightRelativeMargin = (24 * density + 0.5f).toInt()
                        layout_Back_Cancel_Action_Params.setMargins(0, 0, rightRelativeMargin, 0)
                        layout_Back_Cancel_Action_Params.addRule(RelativeLayout.START_OF, R.id.doneActionLayout)
                        layout_Back_Cancel_Action_Params.marginEnd = rightRelativeMargin
                    }
                }
                layout_Back_Cancel_Action.layoutParams = layout_Back_Cancel_Action_Params
                layout_Back_Cancel_Action.visibility = View.VISIBLE

                val layout_Done_Action = mToolbar.findViewById(R.id.doneActionLayout) as RelativeLayout
                val layout_Done_Action_Params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                layout_Done_Action_Params.addRule(RelativeLayout.CENTER_VERTICAL)
                val doneActionTextView = layout_Done_Action.findViewById(R.id.doneActionTextView) as ZCCustomTextView
                doneActionTextView.setIsFixedFontSize(true)
                doneActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, themeConfig.cancelAndDoneButtonSize.toFloat())
                doneActionTextView.visibility = View.VISIBLE
                when (themeConfig.doneButtonPosition) {
                    1 -> {
                        layout_Done_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        val leftMargin = (16 * density).toInt()
                        layout_Done_Action_Params.setMargins(leftMargin, 0, 0, 0)
                        layout_Done_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_START)
                        layout_Done_Action_Params.marginStart = leftMargin
                    }
                    2 -> {
                        layout_Done_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        val rightMargin = (16 * density).toInt()
                        layout_Done_Action_Params.setMargins(0, 0, rightMargin, 0)
                        layout_Done_Action_Params.addRule(RelativeLayout.ALIGN_PARENT_END)
                        layout_Done_Action_Params.marginEnd = rightMargin
                    }
                    // Position 3 is the counterpart of cancel position 6: done sits just before
                    // the cancel layout with the same rounded 24dp gap.
                    3 -> {
                        layout_Done_Action_Params.addRule(RelativeLayout.LEFT_OF, layout_Back_Cancel_Action.id)
                        val rightRelativeMargin = (24 * density + 0.5f).toInt()
                        layout_Done_Action_Params.setMargins(0, 0, rightRelativeMargin, 0)
                        layout_Done_Action_Params.addRule(RelativeLayout.START_OF, layout_Back_Cancel_Action.id)
                        layout_Done_Action_Params.marginEnd = rightRelativeMargin
                    }
                }

                layout_Done_Action.layoutParams = layout_Done_Action_Params
                layout_Done_Action.visibility = View.VISIBLE

                // Caps are applied once both labels have their text. Both are then set to 14dip
                // bold, replacing the cancelAndDoneButtonSize set earlier.
                ZCBaseUtil.setTextAllCaps(backCancelActionTextView, backCancelActionTextView.text.toString(), ZCBaseUtil.isToolbarButtonTextCaps())
                ZCBaseUtil.setTextAllCaps(doneActionTextView, doneActionTextView.text.toString(), ZCBaseUtil.isToolbarButtonTextCaps())
                val mFactory = TypefaceManager.getInstance()
                backCancelActionTextView.setTextAppearance(paramActivity, android.R.attr.textAppearanceMedium)
                backCancelActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                backCancelActionTextView.typeface = mFactory.getTypeface(paramActivity, ZCCustomTextStyle.BOLD)
                doneActionTextView.setTextAppearance(paramActivity, android.R.attr.textAppearanceMedium)
                doneActionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                doneActionTextView.typeface = mFactory.getTypeface(paramActivity, ZCCustomTextStyle.BOLD)
            }
        }
        // Assigned only after all rules are added; colours follow because they depend on the same
        // state value.
        layout_Title.layoutParams = layout_Params
        setCustomToolbarViewColorsFromTheme(paramActivity, mToolbar, requestedToolbarState, isOfflineMode, themeConfig)
    }

    /**
     * Resolves cancel, done and title colours by layering overrides. The order is fixed defaults,
     * then the application's theme text colour, then the base theme text colour for dashboard
     * themes, then "#"-prefixed theme strings, and finally the offline colours. activity is
     * declared nullable but must be non-null, since it is passed as activity!!.
     */
    fun setCustomToolbarViewColorsFromTheme(activity: Activity?, mToolbar: Toolbar, requestedToolbarState: Int, isOfflineMode: Boolean, themeConfig: TitleBarThemeConfig) {
        var cancelColor: Int
        var doneColor: Int
        var titleColor: Int

        val black = ZCBaseUtil.getThemeColor(1, activity)
        val textColor = ZCBaseUtilKt.getThemeTextColor(1, activity!!)
        val currentApplication = ZOHOCreator.currentApplication
        // Without a current application, cancel and done start from the same fixed value and the
        // title from another.
        cancelColor = -0x1
        if (currentApplication != null) {
            val appColor = ZCBaseUtil.getThemeColor(currentApplication.themeColor, activity)
            val applicationTextColor = ZCBaseUtilKt.getThemeTextColor(currentApplication.themeColor, activity)
            cancelColor = applicationTextColor
            doneColor = applicationTextColor
            titleColor = applicationTextColor
        } else {
            titleColor = -0x1000000
            doneColor = -0x1
        }
        if (themeConfig.isDashBoardTheme) {
            val applicationColor = ZCBaseUtil.getThemeColor(1, activity)
            val applicationTextColor = ZCBaseUtilKt.getThemeTextColor(1, activity)
            cancelColor = applicationTextColor
            doneColor = applicationTextColor
            titleColor = applicationTextColor
        }
        val back_Navigation_Text = mToolbar.findViewById(R.id.backCancelActionIcon) as ZCCustomTextView
        val back_Navigation_Action_View = mToolbar.findViewById(R.id.backCancelActionTextView) as ZCCustomTextView
        val done_Action = mToolbar.findViewById(R.id.doneActionTextView) as ZCCustomTextView
        // The back colour is picked only for the states in which setCustomToolbarLayout sets up
        // the back button, and the cancel colour only for state 2. State 0 keeps the default
        // cancel colour.
        when (requestedToolbarState) {
            1, 3, 4, 5 -> {
                if (themeConfig.isDefaultBackButton || requestedToolbarState == 1) {
                    if (themeConfig.defaultBackButtonColor.startsWith("#")) {
                        cancelColor = Color.parseColor(themeConfig.defaultBackButtonColor)
                    }
                }
            }
            2 -> {
                if (themeConfig.cancelButtonColor.startsWith("#")) {
                    cancelColor = Color.parseColor(themeConfig.cancelButtonColor)
                }
            }
        }

        if (themeConfig.doneButtonColor.startsWith("#")) {
            doneColor = Color.parseColor(themeConfig.doneButtonColor)
        }
        if (themeConfig.titleTextColor.startsWith("#")) {
            titleColor = Color.parseColor(themeConfig.titleTextColor)
        }
        // Offline colours are parsed without a "#" check, so all three theme strings must be valid
        // colours whenever offline mode is on.
        if (isOfflineMode) {
            cancelColor = Color.parseColor(themeConfig.offlineModeCancelButtonColor)
            doneColor = Color.parseColor(themeConfig.offlineModeDoneButtonColor)
            titleColor = Color.parseColor(themeConfig.offlineModeTitleTextColor)
        }
        back_Navigation_Action_View.setTextColor(cancelColor)
        back_Navigation_Text.setTextColor(cancelColor)
        done_Action.setTextColor(doneColor)

        // The non-null View type means a toolbar without a view of this id throws
        // NullPointerException, and only a ZCCustomTextView dropdown is coloured; the title, by
        // contrast, is checked for null.
        val dropdown: View = mToolbar.findViewById(R.id.dropdown)
        if (dropdown is ZCCustomTextView) {
            dropdown.setTextColor(titleColor)
        }
        val actionBarTitle = mToolbar.findViewById<View>(R.id.actionBarTitle)
        if (actionBarTitle != null) {
            (actionBarTitle as ZCCustomTextView).setTextColor(titleColor)
        }
    }

    /**
     * Convenience overload that resolves the title bar config from the context.
     */
    fun setTitleTextViewPropertiesFromTheme(context: Context, title: ZCCustomTextView?, isChangeTitleTextSize: Boolean, titleLayout: RelativeLayout?, isChangeTitleTextPosition: Boolean, isOfflineMode: Boolean) {
        setTitleTextViewPropertiesFromTheme(title, isChangeTitleTextSize, titleLayout, isChangeTitleTextPosition, isOfflineMode, getThemeConfigFromContext(context))
    }

    /**
     * Either part can be skipped: a null title skips text styling, and a null layout or a false
     * position flag skips placement. Styles other than 0, 1 and 2 leave the typeface unchanged,
     * and while online a title colour without "#" leaves the current colour in place.
     */
    fun setTitleTextViewPropertiesFromTheme(title: ZCCustomTextView?, isChangeTitleTextSize: Boolean, titleLayout: RelativeLayout?, isChangeTitleTextPosition: Boolean, isOfflineMode: Boolean, themeConfig: TitleBarThemeConfig) {
        if (title != null) {
            if (isOfflineMode) {
                // The offline title colour is parsed without a "#" check and must be a valid
                // colour string.
                title.setTextColor(Color.parseColor(themeConfig.offlineModeTitleTextColor))
            } else if (themeConfig.titleTextColor.startsWith("#")) {
                title.setTextColor(Color.parseColor(themeConfig.titleTextColor))
            }
            when (themeConfig.titleTextStyle) {
                0 -> title.setTypeface(title.typeface, Typeface.NORMAL)
                1 -> title.setTypeface(title.typeface, Typeface.BOLD)
                2 -> title.setTypeface(title.typeface, Typeface.ITALIC)
            }
            if (isChangeTitleTextSize) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, themeConfig.titleTextSize.toFloat())
            }
        }
        // Rules are added to the layout's current params and never removed, so placing the same
        // layout again with another position keeps the earlier rule as well.
        if (titleLayout != null && isChangeTitleTextPosition) {
            val layout_Title_Params = titleLayout.layoutParams as RelativeLayout.LayoutParams
            when (themeConfig.titleTextPosition) {
                0 -> layout_Title_Params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                1 -> {
                    layout_Title_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    layout_Title_Params.addRule(RelativeLayout.ALIGN_PARENT_START)
                }
                2 -> {
                    layout_Title_Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    layout_Title_Params.addRule(RelativeLayout.ALIGN_PARENT_END)
                }
            }
            titleLayout.layoutParams = layout_Title_Params
        }
    }

    /**
     * Passes -1 so the toolbar colour comes from the theme and offline state.
     */
    fun setCustomToolbarDrawable(paramActivity: Activity, toolbar: Toolbar?, isBottomNeedDraw: Boolean, hideDefaultShadow: Boolean, isOfflineMode: Boolean, themeConfig: TitleBarThemeConfig) {
        setCustomToolbarDrawable(paramActivity, toolbar, isBottomNeedDraw, hideDefaultShadow, isOfflineMode, -1, themeConfig)
    }

    /**
     * Builds the toolbar background from the custom_toolbar_drawable layer list and sets the
     * toolbar height and bottom padding. The fill colour follows the status bar's order without
     * darkening. With no statusBarBGColor, a titleBarColor of "#C86432" fills the toolbar with
     * rgb(200, 100, 50), while the status bar gets rgb(140, 70, 35). A null toolbar returns before
     * any change.
     */
    fun setCustomToolbarDrawable(paramActivity: Activity, toolbar: Toolbar?, isBottomNeedDraw: Boolean, hideDefaultShadow: Boolean, isOfflineMode: Boolean, statusBarColor: Int, themeConfig: TitleBarThemeConfig) {
        val density = paramActivity.resources.displayMetrics.density
        if (toolbar == null) {
            return
        }
        var calculatedStatusBarColor: Int
        val currentApplication = ZOHOCreator.currentApplication
        calculatedStatusBarColor = ZCBaseUtil.getThemeColor(1, paramActivity)
        if (currentApplication != null) {
            calculatedStatusBarColor = ZCBaseUtil.getThemeColor(currentApplication.themeColor, paramActivity)
        }
        if (themeConfig.titleBarColor.startsWith("#")) {
            calculatedStatusBarColor = Color.parseColor(themeConfig.titleBarColor)
        }
        // Kept separately so the bottom-line branch can choose the offline border colour even when
        // an explicit statusBarColor replaced the fill.
        var isOfflineModeIsTriggered = false
        if (isOfflineMode) {
            isOfflineModeIsTriggered = true
            calculatedStatusBarColor = -0x1000000
        }

        if (statusBarColor != -1) {
            calculatedStatusBarColor = statusBarColor
        }
        val customToolBar = toolbar as CustomSupportToolbar
        customToolBar.setIsBottomLineShouldDrawn(isBottomNeedDraw)
        customToolBar.setIsHideShadowIfAvailable(hideDefaultShadow)
        // mutate() gives this toolbar its own drawable state, so setting colours and insets here
        // does not change other drawables loaded from the same resource.
        var layerDrawable = ContextCompat.getDrawable(paramActivity, R.drawable.custom_toolbar_drawable) as LayerDrawable
        layerDrawable = layerDrawable.mutate() as LayerDrawable
        var layerDrawableItem = layerDrawable.findDrawableByLayerId(R.id.customToolBar_Background) as GradientDrawable
        layerDrawableItem.setColor(calculatedStatusBarColor)
        // A tint colour, when present, is parsed without a "#" check and drawn over the fill with
        // SRC_OVER; the wrapped drawable replaces the background layer.
        if (themeConfig.titleBarTintColor != null) {
            var wrappedDrawable = DrawableCompat.wrap(layerDrawableItem)
            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(themeConfig.titleBarTintColor))
            DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_OVER)
            layerDrawable.setDrawableByLayerId(R.id.customToolBar_Background, wrappedDrawable)
        }
        val selectionStateDrawable = layerDrawable.findDrawableByLayerId(R.id.customToolBar_Layout_Selection) as StateListDrawable
        var borderWidth = 0
        // There are three cases. Neither flag gives a 4dp elevation shadow; a bottom line wins
        // over hideDefaultShadow and removes elevation; hiding the shadow alone leaves a flat bar.
        // Only the bottom-line case sets a non-zero borderWidth.
        if (!isBottomNeedDraw && !hideDefaultShadow) {
            customToolBar.setState(2)
            layerDrawable.setLayerInset(1, 0, 0, 0, 0)
            customToolBar.elevation = density * 4
        } else if (isBottomNeedDraw) {
            customToolBar.elevation = 0f
            customToolBar.setState(1)
            // The border width insets the layer at index 1 from the bottom in raw pixels, while
            // the height and padding below scale the same width by density.
            layerDrawable.setLayerInset(1, 0, 0, 0, themeConfig.recordListingHeaderItemBorderWidth)
            // Selecting the bottom_line state makes getCurrent return the matching layer list. Its
            // background takes the toolbar colour and its line takes the border colour.
            selectionStateDrawable.state = intArrayOf(R.attr.bottom_line)
            var bottomLineLayers = selectionStateDrawable.getCurrent() as LayerDrawable
            layerDrawableItem = bottomLineLayers.findDrawableByLayerId(R.id.ios_Layout_ToolBar_Bottom_Line_bg) as GradientDrawable
            layerDrawableItem.setColor(calculatedStatusBarColor)

            layerDrawableItem = bottomLineLayers.findDrawableByLayerId(R.id.ios_Layout_ToolBar_Bottom_Line) as GradientDrawable
            // && binds tighter than ||, so the black-theme border colour is used on non-dashboard
            // themes when the application's theme colour is 2 or offline mode was set.
            if (!themeConfig.isDashBoardTheme && (currentApplication != null && currentApplication.themeColor == 2 || isOfflineModeIsTriggered)) {
                layerDrawableItem.setColor(Color.parseColor(themeConfig.recordListingHeaderItemBorderColorForBlack))
            } else {
                layerDrawableItem.setColor(Color.parseColor(themeConfig.recordListingHeaderItemBorderColor))
            }
            borderWidth = themeConfig.recordListingHeaderItemBorderWidth
        } else if (hideDefaultShadow) {
            customToolBar.elevation = 0f
            customToolBar.setState(2)
            layerDrawable.setLayerInset(1, 0, 0, 0, 0)
        }

        val param = customToolBar.layoutParams as ViewGroup.MarginLayoutParams
        // The height grows by the border so the line does not take space from the bar:
        // titleBarHeight 56 and border 1 at density 2.625 give 57 * 2.625 + 0.5 = 150.125, so 150
        // px.
        val height = ((themeConfig.titleBarHeight + borderWidth) * density + 0.5f).toInt()
        param.height = height
        toolbar.setLayoutParams(param)

        toolbar.setBackground(layerDrawable)
        // A bottom padding of the border width keeps the content above the line: 3 px for border 1
        // at density 2.625, and 0 when no line is drawn.
        val bottom = (borderWidth * density + 0.5f).toInt()
        toolbar.setPadding(0, 0, 0, bottom)
        // Makes the toolbar recompute its drawable state against the newly set background.
        toolbar.refreshDrawableState()
    }

    /**
     * Reapplies background, colours and status bar without touching layout. The offline flag comes
     * from the activity, which must be a ZCBaseActivity, and the mode comes from what
     * setTitleBarFromTheme stored, so a full setup must come first. -1 is passed for the status
     * bar, so an explicit colour given earlier is not kept.
     */
    fun changeToolbarDrawable(paramActivity: Activity, paramToolbar: Toolbar, isBottomNeedDraw: Boolean, hideDefaultShadow: Boolean) {
        val isOfflineMode = (paramActivity as ZCBaseActivity).isOfflineMode()
        val titleBarThemeConfig = getThemeConfigFromContext(paramActivity)
        setCustomToolbarDrawable(paramActivity, paramToolbar, isBottomNeedDraw, hideDefaultShadow, isOfflineMode, titleBarThemeConfig)
        val state = (paramToolbar as CustomSupportToolbar).getToolbarMode()
        setCustomToolbarViewColorsFromTheme(paramActivity, paramToolbar, state, isOfflineMode, titleBarThemeConfig)
        setStatusBarFromTheme(paramActivity, paramToolbar, isOfflineMode, -1, titleBarThemeConfig)
    }

}
