/*
 * getName must stay the same for a given style, since the name alone picks its typeface.
 */
package com.zoho.creator.ui.base;

/**
 * A text weight and slant that TypefaceManager turns into a typeface. Styles are told apart by
 * their name, so a style from another module with the name of a ZCCustomTextStyle gets the same
 * typeface.
 */
public interface TextStyle {

    String getName();
}
