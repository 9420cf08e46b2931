/*
 * Parcelable translation settings. writeToParcel writes the type, then the language count, then
 * each language as its name and an RTL byte, then the default language, and createFromParcel reads
 * them back in exactly that order, so a new field has to be added to both sides in step.
 * languagesList is built once, by mapping, into a separate list, so later changes to it do not
 * reach supportedLanguages.
 */
package com.zoho.creator.framework.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An application's translation settings: the type ("3" lets the user choose a language), the
 * languages offered and the default one.
 */
class ZCTranslation(val translationType: String, val supportedLanguages: List<LanguageConfiguration>, val defaultLanguage: String) : Parcelable {

    class LanguageConfiguration(val name: String, val isRTL: Boolean)

    /** The language names, kept in one list for the life of this object. */
    val languagesList: MutableList<String> = supportedLanguages.mapTo(ArrayList()) { it.name }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(translationType)
        parcel.writeInt(supportedLanguages.size)
        for (language in supportedLanguages) {
            parcel.writeString(language.name)
            // The RTL flag travels as a single byte, 1 for true and 0 for false, and the reader
            // treats any nonzero byte as true.
            parcel.writeByte(if (language.isRTL) 1 else 0)
        }
        parcel.writeString(defaultLanguage)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ZCTranslation> {
        override fun createFromParcel(parcel: Parcel): ZCTranslation {
            // Null strings read back as empty strings instead of failing.
            val type = parcel.readString() ?: ""
            val languages = ArrayList<LanguageConfiguration>()
            // The count written earlier decides how many name-and-flag pairs are read. For
            // example, a count of 2 reads two names, each followed by its byte, before the default
            // language.
            repeat(parcel.readInt()) {
                languages.add(LanguageConfiguration(parcel.readString() ?: "", parcel.readByte().toInt() != 0))
            }
            return ZCTranslation(type, languages, parcel.readString() ?: "")
        }

        override fun newArray(size: Int): Array<ZCTranslation?> {
            return arrayOfNulls(size)
        }
    }
}
