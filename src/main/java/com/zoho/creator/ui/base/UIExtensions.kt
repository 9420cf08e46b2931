/*
 * Bridges fragments, dark mode and colours for both Kotlin and Java. Each fragment helper checks
 * isAdded before reaching a fragment manager. Each extension has a top-level twin that Java calls
 * as a static. Dark mode is read through ZCBaseUtilKt.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** The child fragment manager, or null when the fragment is not added (it would throw). */
fun Fragment.childFragmentManagerIfAdded(): FragmentManager? = if (isAdded) childFragmentManager else null

/** The parent fragment manager, or null when the fragment is not added (it would throw). */
val Fragment.parentFragmentManagerIfAdded: FragmentManager?
    @JvmName("parentFragmentManagerIfAddedOf") get() = if (isAdded) parentFragmentManager else null

/**
 * The getter's JvmName keeps its JVM signature apart from this function, which Java uses instead.
 */
fun getParentFragmentManagerIfAdded(fragment: Fragment): FragmentManager? = fragment.parentFragmentManagerIfAdded

fun Context.isDarkModeApplied(): Boolean = ZCBaseUtilKt.isDarkModeApplied(this)

fun getThemeTextColor(context: Context): Int = ZCBaseUtilKt.getThemeTextColor(context)

/**
 * The context in light mode whatever the device's mode, for what must look as on paper (printing).
 */
fun createLightModeAndroidContext(context: Context): Context {
    val configuration = Configuration(context.resources.configuration)
    // Clears only the night bits and sets NIGHT_NO, keeping the UI mode type: TYPE_NORMAL with
    // NIGHT_YES becomes TYPE_NORMAL with NIGHT_NO.
    configuration.uiMode = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_NO
    val lightContext = ContextThemeWrapper(context, context.theme)
    // Must come before anything reads the wrapper's resources, since ContextThemeWrapper rejects
    // an override after that. The copied configuration leaves the original context as it was.
    lightContext.applyOverrideConfiguration(configuration)
    return lightContext
}

/** A drawable of the light colour, or of the dark colour in dark mode. */
@JvmName("colorDrawableWithDarkModeSupport")
fun Context.getColorDrawableWithDarkModeSupport(lightColorRes: Int, darkColorRes: Int): ColorDrawable {
    return ColorDrawable(ContextCompat.getColor(this, if (isDarkModeApplied()) darkColorRes else lightColorRes))
}

/**
 * The extension's JvmName avoids a clash with this function, which has the same JVM signature.
 */
fun getColorDrawableWithDarkModeSupport(context: Context, lightColorRes: Int, darkColorRes: Int): ColorDrawable =
    context.getColorDrawableWithDarkModeSupport(lightColorRes, darkColorRes)
