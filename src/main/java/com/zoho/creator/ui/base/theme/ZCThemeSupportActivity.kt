/*
 * Base activity that holds a ZCAndroidTheme and can pin its night mode. Before the base context is
 * attached, and again before onCreate, it forces light or dark mode from the chosen application's
 * preference when the activity also implements AndroidUIModeOverridableHelper. Every setTheme call
 * rebuilds the theme without an application. So setZCAndroidTheme(zcApp) has to be called after
 * setTheme, or the app colours are overwritten.
 */
package com.zoho.creator.ui.base.theme

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.zoho.creator.framework.model.ThemeOptions
import com.zoho.creator.framework.model.ZCApplication

abstract class ZCThemeSupportActivity() : AppCompatActivity() {

    var zcTheme: ZCAndroidTheme? = null

    override fun attachBaseContext(newBase: Context) {
        setAndroidForceUIMode()
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setAndroidForceUIMode()
        super.onCreate(savedInstanceState)
    }

    private fun setAndroidForceUIMode() {
        if (this is AndroidUIModeOverridableHelper) {
            // Any other preference, or no application, leaves the delegate's night mode unchanged.
            when (getZCApplicationInstance()?.themeConfig?.uiModeConfig?.prefTheme) {
                ThemeOptions.LIGHT -> {
                    delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
                }
                ThemeOptions.DARK -> {
                    delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
                }
                else -> {
                }
            }
        }
    }

    companion object {
        private fun setZCAndroidTheme(context: Context, zcApp: ZCApplication?) {
            if (context is ZCThemeSupportActivity) {
                context.zcTheme = ZCAndroidTheme(context, zcApp)
            } else if (context is ZCThemeContextWrapper) {
                context.zcTheme = ZCAndroidTheme(context, zcApp)
            } else if (context is ContextWrapper) {
                // Plain wrappers are unwrapped until a theme holder is reached; other contexts are
                // ignored.
                setZCAndroidTheme(context.baseContext, zcApp)
            }
        }
    }

    override fun setTheme(resid: Int) {
        super.setTheme(resid)
        setZCAndroidTheme(this, null)
    }

    fun setZCAndroidTheme(zcApp: ZCApplication) {
        setZCAndroidTheme(this, zcApp)
    }
}
