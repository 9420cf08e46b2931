/*
 * Holds title bar and toolbar styling as fields with defaults, which setTheme and applyTheme
 * overwrite in place. setTheme picks a dashboard or material base and, for a dark scheme, layers
 * dark colors on top. applyTheme then repaints the title, menu and button colors from the app
 * theme, but only in light mode. Neither call resets fields, so values from an earlier call stay
 * unless overwritten.
 */
package com.zoho.creator.ui.base.theme.ui

import android.graphics.Typeface
import com.zoho.creator.framework.model.ZCAppTheme

class TitleBarThemeConfig {

    var isDashBoardTheme: Boolean = false
        private set
    var titleTextStyle : Int = Typeface.NORMAL
        private set
    var titleTextPosition: Int = 1
        private set
    var titleTextSize : Int = 20
        private set
    /**
     * Unlike most fields, this one and the four other colors that applyTheme writes have public
     * setters.
     */
    var titleTextColor : String = "#ffffff"
    var titleBarColor : String = "theme"
        private set
    var titleBarTintColor : String? = null
        private set
    var titleBarHeight : Int = 56
        private set
    var menuIconColor : String = "#ffffff"
    var statusBarStyle : Int = 3
        private set
    var statusBarBGColor : String = "theme"
        private set
    var isDefaultBackButton : Boolean = true
        private set
    var defaultBackButtonColor : String = "#ffffff"
    var cancelButtonPosition : Int = 6
        private set
    var cancelButtonColor : String = "#ffffff"
    var doneButtonColor : String = "#ffffff"
    var doneButtonPosition : Int = 2
        private set
    var cancelAndDoneButtonSize : Int = 16
        private set
    var hideShadowInToolbar: Boolean = false
        private set
    var isLineDrawnAtBottom : Boolean = false
        private set
    var recordListingHeaderItemBorderWidth : Int = 1
        private set
    var recordListingHeaderItemBorderColor : String = "#AA8C8C8C"
        private set

    var recordListingHeaderItemBorderColorForBlack : String = "#50FFFFFF"
        private set

    /**
     * Only reached for a non-dashboard theme, so it edits the defaults directly. It is the only
     * place that sets titleBarTintColor.
     */
    private fun setDarkThemeForMaterialTheme(){
        titleTextColor = "#E5FFFFFF"
        titleBarColor = "#121212"
        titleBarTintColor = "#1FFFFFFF"
        menuIconColor = "theme"
        statusBarBGColor = "#2E2E2E"

        defaultBackButtonColor = "theme"
        cancelButtonColor = "theme"
        doneButtonColor = "theme"
    }

    /**
     * Runs after setDashboardTheme, so it overrides that method's light colors and moves
     * statusBarStyle from 4 back to 3.
     */
    private fun setDarkThemeForDashboardTheme(){
        titleTextColor = "#E5FFFFFF"
        titleBarColor = "#121212"
        menuIconColor = "theme"

        statusBarStyle = 3
        statusBarBGColor = "#2E2E2E"

        defaultBackButtonColor = "theme"
        cancelButtonColor = "theme"
        doneButtonColor = "theme"

        recordListingHeaderItemBorderColor = "#121212"
        recordListingHeaderItemBorderColorForBlack = "#B2B2B2"
    }

    private fun setDashboardTheme(){
        titleTextSize = 18
        titleTextColor = "#000000"
        titleTextStyle = Typeface.NORMAL
        titleBarColor = "#ffffff"
        titleBarHeight = 56
        menuIconColor = "#000000"

        statusBarStyle = 4
        statusBarBGColor = "#ffffff"

        isDefaultBackButton = true
        defaultBackButtonColor = "#000000"
        cancelButtonColor = "#000000"
        doneButtonColor = "#000000"
        cancelAndDoneButtonSize = 18

        recordListingHeaderItemBorderWidth = 1
        recordListingHeaderItemBorderColor = "#B2B2B2"
        recordListingHeaderItemBorderColorForBlack = "#B2B2B2"
    }

    /**
     * The dark step runs after the base step, so dark colors win. With no dashboard and a light
     * scheme, only the flag changes.
     */
    fun setTheme(isDashBoardTheme:Boolean,isDarkColorScheme:Boolean){
        this.isDashBoardTheme = isDashBoardTheme
        if(this.isDashBoardTheme){
            setDashboardTheme()
            if(isDarkColorScheme){
                setDarkThemeForDashboardTheme()
            }
        }
        else{
            if(isDarkColorScheme){
                setDarkThemeForMaterialTheme()
            }
        }
    }

    /**
     * Fixed offline colors, read through the getters below and untouched by setTheme or
     * applyTheme.
     */
    private object OfflineTheme {
        val titleTextColor = "#ffffff"
        val cancelButtonColor = "#ffffff"
        val doneButtonColor = "#ffffff"
    }

    val offlineModeTitleTextColor: String
        get() = OfflineTheme.titleTextColor

    val offlineModeCancelButtonColor: String
        get() = OfflineTheme.cancelButtonColor

    val offlineModeDoneButtonColor: String
        get() = OfflineTheme.doneButtonColor

    /**
     * Dark schemes return at once, keeping the colors from setTheme. Otherwise five colors take
     * the theme text color, e.g. -1 (0xFFFFFFFF) gives "#ffffffff". Calling setTheme afterwards
     * with a dashboard theme replaces them.
     */
    fun applyTheme(appTheme: ZCAppTheme,isDarkColorScheme:Boolean){
        if(isDarkColorScheme){
            return
        }
        val color = "#" + Integer.toHexString(appTheme.textColorOnTheme)
        titleTextColor = color
        menuIconColor = color
        defaultBackButtonColor = color
        cancelButtonColor = color
        doneButtonColor = color
    }

    companion object

}
