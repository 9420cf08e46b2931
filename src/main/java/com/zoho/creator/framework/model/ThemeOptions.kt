/*
 * Enumerates three theme choices: NONE, alongside explicit LIGHT and DARK.
 */
package com.zoho.creator.framework.model

public enum class ThemeOptions {
    NONE, LIGHT, DARK
}
