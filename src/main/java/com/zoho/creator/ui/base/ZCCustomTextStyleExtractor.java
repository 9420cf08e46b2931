/*
 * A stateless singleton normalises the given name and returns the ZCCustomTextStyle with that
 * name, or null for a null or unknown name.
 */
package com.zoho.creator.ui.base;

import java.util.Locale;

/**
 * Maps a style name such as "bold" or "SEMI_BOLD" to its ZCCustomTextStyle; registered with
 * TypefaceManager when the application starts.
 */
public class ZCCustomTextStyleExtractor implements TextStyleExtractor {

    private static final ZCCustomTextStyleExtractor INSTANCE = new ZCCustomTextStyleExtractor();

    private ZCCustomTextStyleExtractor() {
    }

    public static ZCCustomTextStyleExtractor getInstance() {
        return INSTANCE;
    }

    @Override
    public TextStyle extractTextStyle(String styleName) {
        if (styleName == null) {
            return null;
        }
        // Trimming, upper-casing with the English locale and turning hyphens and spaces into
        // underscores make " semi-bold " and "Semi Bold" both match SEMI_BOLD.
        String key = styleName.trim().toUpperCase(Locale.ENGLISH).replace('-', '_').replace(' ', '_');
        for (ZCCustomTextStyle style : ZCCustomTextStyle.values()) {
            if (style.name().equals(key)) {
                return style;
            }
        }
        return null;
    }
}
