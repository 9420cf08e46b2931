/*
 * Builds the colour and font values the UI uses for one context. It applies dark or light mode to
 * the ZCTheme and copies the app's font config. It then takes the primary colours either from the
 * app's own light or dark theme options or from the context's AppThemeStyle attributes. All values
 * are fixed once construction ends.
 */
package com.zoho.creator.ui.base.theme

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color

import androidx.core.content.ContextCompat

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCFontConfig
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.theme.ui.ZCTheme

class ZCAndroidTheme(context: Context, application: ZCApplication?) {
    val uiThemeConfig = ZCTheme()

    /**
     * Null when no application or theme config is given.
     */
    val fontConfig: ZCFontConfig?
    val colorPrimary: Int
    val colorPrimaryForText: Int
    val textColorOnPrimary: Int

    init {
        val isDarkTheme = ZCBaseUtilKt.isDarkModeApplied(context)
        uiThemeConfig.setTheme(isDarkTheme)
        val themeConfig = application?.themeConfig
        fontConfig = themeConfig?.fontConfig

        // Theme color 11: colors come from the app's light/dark theme config
        if (application?.themeColor == 11) {
            // Requires both themeConfig and uiModeConfig; the dark options replace the light ones
            // when dark mode is applied.
            var themeOptions = application.themeConfig!!.uiModeConfig!!.lightTheme
            if (ZCBaseUtilKt.isDarkModeApplied(context)) {
                themeOptions = application.themeConfig!!.uiModeConfig!!.darkTheme
            }
            colorPrimary = themeOptions.themeColorCode
            colorPrimaryForText = colorPrimary
            textColorOnPrimary = themeOptions.textColorOnTheme
            uiThemeConfig.applyTheme(themeOptions, isDarkTheme)
        } else {
            // Reads the context theme's attributes instead; both primary colours default to
            // theme_color_one and the on-primary colour defaults to white.
            val typedArray: TypedArray = context.obtainStyledAttributes(R.styleable.AppThemeStyle)
            colorPrimary = typedArray.getColor(
                R.styleable.AppThemeStyle_appThemeColor,
                ContextCompat.getColor(context, R.color.theme_color_one)
            )

            colorPrimaryForText = typedArray.getColor(
                R.styleable.AppThemeStyle_appThemeTextColor,
                ContextCompat.getColor(context, R.color.theme_color_one)
            )

            textColorOnPrimary =
                typedArray.getColor(R.styleable.AppThemeStyle_colorOnAppTheme, Color.WHITE)
            typedArray.recycle()
        }

    }
}
