/*
 * Holds a country's code, name and dial code, and finds its flag drawable by name.
 */
package com.zoho.creator.ui.form

import android.content.Context
import java.util.Locale

class Country(val code: String, val name: String, val dialCode: String) {
    fun getResId(context: Context?): Int {
        // Code "IN" resolves to drawable country_flag_in; getIdentifier returns 0 when no such
        // drawable exists.
        return context!!.getResources().getIdentifier(String.format("country_flag_%s", code.lowercase(Locale.getDefault())), "drawable", context.getPackageName())
    }
}
