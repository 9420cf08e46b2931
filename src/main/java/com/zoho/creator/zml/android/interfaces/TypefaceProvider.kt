/*
 * Lets whoever implements it decide the typeface for ZML text, per context and requested font.
 */
package com.zoho.creator.zml.android.interfaces

import android.content.Context
import android.graphics.Typeface
import com.zoho.creator.zml.android.model.FontInfo

/**
 * Gives the typeface for a font; null lets the caller fall back to its own.
 */
interface TypefaceProvider {
    fun getTextTypeface(context: Context, fontInfo: FontInfo): Typeface?
}
