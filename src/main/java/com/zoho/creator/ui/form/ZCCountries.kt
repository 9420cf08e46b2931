/*
 * Built once, on first use: one Country per region libphonenumber supports, holding the region
 * code, its name in the default locale and "+" plus the calling code, for example "US" with "+1".
 */
package com.zoho.creator.ui.form

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/**
 * The countries a phone number field offers, with their dial codes, sorted by name.
 */
object ZCCountries {
    @JvmField
    val COUNTRIES: List<Country> = PhoneNumberUtil.getInstance().supportedRegions
        .map { Country(it, Locale("", it).displayCountry, "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(it)) }
        .sortedBy { it.name }
}
