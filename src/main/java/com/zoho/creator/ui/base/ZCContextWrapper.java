/*
 * wrap builds a Locale from the tag and copies the context's configuration. It sets that locale, a
 * one-entry locale list and the matching layout direction on the copy, then wraps the
 * configuration context built from it.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/**
 * A context in the language the user chose in the app (a language tag such as "fr" or "pt-BR"),
 * whatever the device's language.
 */
public class ZCContextWrapper extends ContextWrapper {

    private ZCContextWrapper(Context base) {
        super(base);
    }

    public static ZCContextWrapper wrap(Context context, String language) {
        // forLanguageTag expects hyphens, so a tag written with an underscore, such as pt_BR,
        // becomes pt-BR first.
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        configuration.setLayoutDirection(locale);
        return new ZCContextWrapper(context.createConfigurationContext(configuration));
    }
}
