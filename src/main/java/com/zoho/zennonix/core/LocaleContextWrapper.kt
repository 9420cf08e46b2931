/*
 * Builds a context whose resources use the locale held in ZennonixModule.localeValue. When no
 * locale is set, it wraps the given context as it is.
 */
package com.zoho.zennonix.core

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList

/**
 * Applies the locale chosen in ZennonixModule, if any, to a context, usually from
 * attachBaseContext.
 */
class LocaleContextWrapper(
    base: Context,
) : ContextWrapper(base) {

    companion object {

        fun wrap(ctx: Context): ContextWrapper {
            val locale = ZennonixModule.localeValue
            var context = ctx
            locale?.let {
                val res = context.resources
                val configuration = res.configuration
                // On API 24 and up, the process-wide default LocaleList is replaced and the
                // wrapper is built on a new configuration context. For example, with a French
                // locale every string lookup through the returned context resolves French
                // resources.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val localeList = LocaleList(it)
                    LocaleList.setDefault(localeList)
                    configuration.setLocales(localeList)
                    context = ctx.createConfigurationContext(configuration)
                } else {
                    configuration.locale = locale
                    res.updateConfiguration(configuration, res.displayMetrics)
                }
            }
            return LocaleContextWrapper(context)
        }
    }
}
