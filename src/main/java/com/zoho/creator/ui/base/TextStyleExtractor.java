/*
 * Extractors are tried in turn, and the first non-null TextStyle is used.
 */
package com.zoho.creator.ui.base;

/**
 * Turns the style name written on a custom text view (attribute zcTextStyle) into a TextStyle.
 * Returns null for a name it does not know, so that the next extractor can try.
 */
public interface TextStyleExtractor {

    TextStyle extractTextStyle(String styleName);
}
