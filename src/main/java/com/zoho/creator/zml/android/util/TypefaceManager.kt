/*
 * Resolves font settings and icon styles to Typeface objects and caches each by its path string,
 * so later calls reuse the loaded instance. Both public entry points turn their input into a path,
 * then go through the shared cached lookup, which maps Default-* names to system typefaces and
 * anything else to an asset file.
 */
package com.zoho.creator.zml.android.util

import android.content.Context
import android.graphics.Typeface
import androidx.collection.SimpleArrayMap
import com.zoho.creator.zml.android.model.FontFamily
import com.zoho.creator.zml.android.model.FontInfo
import com.zoho.creator.zml.android.model.FontStyle

object TypefaceManager {

    private val typefaces = SimpleArrayMap<String, Typeface>()

    fun getTypeface(context: Context, fontInfo: FontInfo): Typeface {
        return getTypeface(context, getTypefacePath(fontInfo))
    }

    fun getIconTypeface(context: Context, isSolid: Boolean): Typeface {
        val fontPath = if (isSolid) "zclive-solid.ttf" else "zclive-outline.ttf"
        return getTypeface(context, fontPath)
    }

    private fun getTypeface(context: Context, path: String): Typeface {
        val alreadyLoaded = typefaces[path]
        if (alreadyLoaded != null) return alreadyLoaded

        val typeface: Typeface = when (path) {
            "Default-Regular" -> Typeface.defaultFromStyle(Typeface.NORMAL)
            "Default-Bold" -> Typeface.defaultFromStyle(Typeface.BOLD)
            "Default-Italic" -> Typeface.defaultFromStyle(Typeface.ITALIC)
            "Default-BoldItalic" -> Typeface.defaultFromStyle(Typeface.BOLD_ITALIC)
            else -> try {
                Typeface.createFromAsset(context.assets, path)
            } catch (e: RuntimeException) {
                // On typeface creation failure, use default regular typeface instead
                Typeface.defaultFromStyle(Typeface.NORMAL)
            }
        }

        // Fallbacks are cached too, so a missing asset keeps resolving to the default regular
        // typeface without another load attempt.
        typefaces.put(path, typeface)
        return typeface
    }

    private fun getTypefacePath(info: FontInfo): String {
        // The listed families pick a system default by style, e.g. LATO with BOLD gives
        // Default-Bold, while any other family gets Default-Regular whatever its style.
        when (info.fontFamily) {
            FontFamily.DEFAULT, FontFamily.ROBOTO, FontFamily.LATO, FontFamily.ROBOTO_SLAB -> {
                return when (info.fontStyle) {
                    FontStyle.ITALIC -> "Default-Italic"
                    FontStyle.BOLD -> "Default-Bold"
                    FontStyle.BOLD_ITALIC -> "Default-BoldItalic"
                    else -> "Default-Regular"
                }
            }
            else -> return "Default-Regular"
        }
    }
}
