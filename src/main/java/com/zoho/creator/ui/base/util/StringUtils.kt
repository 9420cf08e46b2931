/*
 * Digit-only check: null gives false and an empty string gives true.
 */
package com.zoho.creator.ui.base.util

object StringUtils {
    fun isNumeric(str: String?): Boolean {
        str ?: return false
        return str.all { charElement -> charElement.isDigit() }
    }
}
