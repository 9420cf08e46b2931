/*
 * Maps a field type received as a number or a name to one constant, and sorts the constants into
 * families through companion predicates. The predicates build on each other: isChoiceField joins
 * the single and multi choice sets, and the bulk edit and group by checks reuse isMediaField and
 * the other family checks. Sort by repeats group by, so changing one family set shifts every check
 * built on it. getDisplayValues uses the same families to pick which record values are shown as
 * text.
 */
package com.zoho.creator.framework.model.components.form

import com.zoho.creator.framework.model.components.report.ZCRecordValue

/**
 * Field types of forms and report columns. Each type has a numeric code, used where the server or
 * the offline tables send the type as a number; getFieldType also takes the constant's name.
 */
enum class ZCFieldType(val typeCode: Int) {
    /**
     * Lookups go by typeCode, never by ordinal, so constants can be reordered as long as each code
     * stays unique; the codes here run from 0 to 40 with no gaps.
     */
    UNKNOWN(0),
    SINGLE_LINE(1),
    MULTI_LINE(2),
    EMAIL(3),
    RICH_TEXT(4),
    NUMBER(5),
    DECIMAL(6),
    PERCENTAGE(7),
    CURRENCY(8),
    DATE(9),
    DATE_TIME(10),
    TIME(11),
    DROPDOWN(12),
    RADIO(13),
    MULTISELECT(14),
    CHECKBOXES(15),
    DECISION_CHECK_BOX(16),
    URL(17),
    IMAGE(18),
    FILE_UPLOAD(19),
    AUDIO(20),
    VIDEO(21),
    SIGNATURE(22),
    FORMULA(23),
    AUTO_NUMBER(24),
    NAME(25),
    ADDRESS(26),
    PHONE_NUMBER(27),
    SUB_FORM(28),
    SECTION(29),
    NOTES(30),
    PASSWORD(31),
    USERS(32),
    USERS_MULTISELECT(33),
    USERCHECKBOX(34),
    EXTERNAL_FIELD(35),
    EXTERNAL_LINK(36),
    INTEGRATION(37),
    GRADING(38),
    AR_FIELD(39),
    SUB_FIELD(40);

    companion object {

        @JvmStatic
        fun getFieldType(typeCode: Int): ZCFieldType {
            // A linear search over the entries; a code with no constant, such as 99 or -1, gives
            // UNKNOWN instead of throwing.
            return entries.firstOrNull { it.typeCode == typeCode } ?: UNKNOWN
        }

        /**
         * Takes a numeric code ("12") or a constant name in any case ("dropdown"); anything else is
         * UNKNOWN.
         */
        @JvmStatic
        fun getFieldType(type: String?): ZCFieldType {
            if (type == null) {
                return UNKNOWN
            }
            // The numeric reading wins: "12" and " 12 " both give DROPDOWN, and "99" gives UNKNOWN
            // without falling back to a name match.
            val code = type.trim().toIntOrNull()
            if (code != null) {
                return getFieldType(code)
            }
            // The match is on the trimmed text and ignores case, so " Dropdown " gives DROPDOWN.
            return entries.firstOrNull { it.name.equals(type.trim(), true) } ?: UNKNOWN
        }

        @JvmStatic
        fun isSingleChoiceField(type: ZCFieldType?): Boolean {
            // A null type matches none of the listed constants, so this and the other predicates
            // return false for null.
            return type == DROPDOWN || type == RADIO || type == USERS || type == EXTERNAL_FIELD || type == INTEGRATION
        }

        @JvmStatic
        fun isMultiChoiceField(type: ZCFieldType?): Boolean {
            return type == MULTISELECT || type == CHECKBOXES || type == USERS_MULTISELECT
        }

        @JvmStatic
        fun isChoiceField(type: ZCFieldType?): Boolean {
            return isSingleChoiceField(type) || isMultiChoiceField(type)
        }

        @JvmStatic
        fun isNumberField(type: ZCFieldType?): Boolean {
            return type == NUMBER || type == DECIMAL || type == PERCENTAGE || type == CURRENCY
        }

        @JvmStatic
        fun isNumberField(field: ZCField): Boolean {
            return isNumberField(field.type)
        }

        @JvmStatic
        fun isDateField(type: ZCFieldType?): Boolean {
            return type == DATE || type == DATE_TIME
        }

        @JvmStatic
        fun isDateField(field: ZCField): Boolean {
            return isDateField(field.type)
        }

        @JvmStatic
        fun isPhotoField(type: ZCFieldType?): Boolean {
            return type == IMAGE
        }

        @JvmStatic
        fun isImageField(type: ZCFieldType?): Boolean {
            // Unlike isPhotoField, this also counts SIGNATURE as an image.
            return type == IMAGE || type == SIGNATURE
        }

        /** Fields whose value is a file uploaded on its own. */
        @JvmStatic
        fun isMediaField(type: ZCFieldType?): Boolean {
            return type == IMAGE || type == SIGNATURE || type == FILE_UPLOAD || type == AUDIO || type == VIDEO
        }

        /** Fields made of sub fields. */
        @JvmStatic
        fun isCompositeField(type: ZCFieldType?): Boolean {
            return type == NAME || type == ADDRESS
        }

        /** Fields whose value the server works out from other fields. */
        @JvmStatic
        fun isZiaField(type: ZCFieldType?): Boolean {
            return type == FORMULA || type == AUTO_NUMBER
        }

        @JvmStatic
        fun isBulkEditUNSupportedField(type: ZCFieldType?): Boolean {
            // Media types and the isZiaField types are excluded through their own predicates, so
            // adding a type to either family also removes it from bulk edit.
            return isMediaField(type) || isZiaField(type) || type == SUB_FORM || type == SECTION || type == NOTES ||
                    type == PASSWORD || type == AR_FIELD || type == UNKNOWN
        }

        @JvmStatic
        fun isGroupBySupportedField(type: ZCFieldType?): Boolean {
            // The list is negated, so a null type, which matches nothing, counts as supported, and
            // so do single choice, number and date fields.
            return !(isMediaField(type) || isMultiChoiceField(type) || type == MULTI_LINE || type == RICH_TEXT ||
                    type == SUB_FORM || type == SECTION || type == NOTES || type == PASSWORD || type == AR_FIELD ||
                    type == UNKNOWN)
        }

        @JvmStatic
        fun isSortBySupportedField(type: ZCFieldType?): Boolean {
            // Sorting accepts exactly the types group by accepts, so a change to one changes the
            // other.
            return isGroupBySupportedField(type)
        }

        /**
         * The values a record shows: those of viewFields in that order when given, else every value
         * whose field can be shown as text. The primary part is the first of them, the secondary part
         * the rest.
         */
        @JvmStatic
        fun getDisplayValues(isPrimary: Boolean, values: List<ZCRecordValue>, viewFields: List<String>?): List<ZCRecordValue> {
            // An empty viewFields list is treated like null and falls back to filtering by type.
            val shown = if (viewFields != null && viewFields.isNotEmpty()) {
                // Names with no matching value are dropped, and a name matching several values
                // takes the first; e.g. viewFields [b, a] over values [a, b, c] gives [b, a], so
                // primary is [b] and secondary [a].
                viewFields.mapNotNull { name -> values.firstOrNull { it.field.fieldName == name } }
            } else {
                values.filter { !isMediaField(it.field.type) && it.field.type != SUB_FORM && it.field.type != SECTION && it.field.type != NOTES }
            }
            // With no shown values both parts are empty, and with a single value the secondary
            // part is empty.
            return if (isPrimary) shown.take(1) else shown.drop(1)
        }
    }
}
