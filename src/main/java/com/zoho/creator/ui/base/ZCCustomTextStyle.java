/*
 * Each constant is a TextStyle whose getName is its enum name, so renaming a constant changes the
 * name TypefaceManager sees.
 */
package com.zoho.creator.ui.base;

/**
 * The text styles that custom text views and TypefaceManager know. The name of each constant is the
 * style name that TypefaceManager compares.
 */
public enum ZCCustomTextStyle implements TextStyle {
    NORMAL,
    LIGHT,
    BOLD,
    ITALIC,
    BLACK,
    BOLD_ITALIC,
    EXTRA_BOLD,
    LIGHT_ITALIC,
    SEMI_BOLD,
    SEMI_BOLD_ITALIC;

    @Override
    public String getName() {
        return name();
    }
}
