/*
 * Holds one search condition as an integer operator code plus its operand. The operand is a single
 * value, a start and end pair, or a list of values, depending on which constructor built the
 * object. getValue hides that split for the between code 58 by joining both bounds into one
 * string. The companion object sorts operator codes into sets and picks a default operator for a
 * column from its search field type, encryption flag and display format. getOperatorType layers
 * those sets into three kinds by how many values an operator takes.
 */
package com.zoho.creator.framework.model.components.report

import com.zoho.creator.framework.model.components.form.ZCFieldType

open class ZCCondition {
    /**
     * The setter is private, so this changes only through the range constructor, setValue(start,
     * end) and resetCondition; it stays null for conditions built another way.
     */
    var startValueForBetweenOperator: String? = null
        private set
    var endValueForBetween: String? = null
        private set
    /**
     * Filled only by the list constructor; the single-value and range constructors leave it empty,
     * and resetCondition empties it.
     */
    var values: MutableList<String> = mutableListOf()
    private var value: String? = null
    var operator: Int = 0

    constructor(value: String, operator: Int) {
        this.value = value
        this.operator = operator
    }

    constructor(startValue: String, endValue: String, operator: Int) {
        startValueForBetweenOperator = startValue
        endValueForBetween = endValue
        this.operator = operator
    }

    /**
     * Copies the elements into this object's own list, so later changes to the caller's list do
     * not reach the condition.
     */
    constructor(values: List<String>, operator: Int) {
        this.values.clear()
        this.values.addAll(values)
        this.operator = operator
    }

    fun setValue(value: String?) {
        this.value = value
    }

    fun getValue(): String? {
        // The between operator (58) reports both bounds joined by ';'
        if (operator == 58) {
            // A missing bound becomes an empty string, so start "1" with no end gives "1;".
            return "${startValueForBetweenOperator ?: ""};${endValueForBetween ?: ""}"
        }
        return value
    }

    private var otherChoiceValues: MutableList<String> = mutableListOf()

    fun setValue(startValue: String, endValue: String) {
        startValueForBetweenOperator = startValue
        endValueForBetween = endValue
    }

    fun resetCondition(operatorValue: Int) {
        // Fields are set to empty strings rather than null, so a between condition after reset
        // reports ";" from getValue; the operator field keeps its current value.
        this.value = ""
        this.startValueForBetweenOperator = ""
        this.endValueForBetween = ""
        values.clear()
        otherChoiceValues.clear()
    }

    companion object {

        /**
         * Accepts 29 to 63 except 58, which is exactly the set isSearchValueBasedCondition
         * rejects, so for any code exactly one of the two returns true.
         */
        fun isDateFieldWithoutValues(operatorType: Int): Boolean {
            when (operatorType) {
                29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 59, 60, 61, 62, 63 ->
                    return true

                else -> return false
            }
        }

        fun getDefaultSearchOperator(zcColumn: ZCColumn): Int {
            val udt = zcColumn.searchFieldType
            val isEncryptedField = zcColumn.isEncryptedField
            // 26 is the fallback for types not matched below; numeric, date and time types and any
            // encrypted column get 18 instead.
            var defaultOperator = 26
            if (isEncryptedField || udt == ZCFieldType.DATE || udt == ZCFieldType.NUMBER || udt == ZCFieldType.PERCENTAGE || udt == ZCFieldType.DATE_TIME || udt == ZCFieldType.DECIMAL || udt == ZCFieldType.CURRENCY || udt == ZCFieldType.AUTO_NUMBER || udt == ZCFieldType.TIME) {
                defaultOperator = 18
            } else if (udt == ZCFieldType.DECISION_CHECK_BOX) {
                defaultOperator = 49
            } else if (ZCFieldType.isMediaField(udt!!) || (ZCFieldType.ADDRESS == udt && ("SHOW_AS_DECIMAL_COORDINATES" == zcColumn.displayFormat || "SHOW_AS_DMS_COORDINATES" == zcColumn.displayFormat))) {
                defaultOperator = 29
            }

            return defaultOperator
        }

        fun getDefaultSearchOperatorForQueryString(type: ZCFieldType): Int {
            // Unlike getDefaultSearchOperator, the fallback here is 18, and encryption and display
            // format are not considered.
            var defaultOperator = 18
            if (type == ZCFieldType.DECISION_CHECK_BOX) {
                defaultOperator = 49
            } else if (ZCFieldType.isMediaField(type)) {
                defaultOperator = 29
            }

            return defaultOperator
        }

        // 1200: multiple values, 1201: single value, 1202: no value
        fun getOperatorType(operator: Int): Int {
            // This check must come first because 18, 19, 26 and 27 also pass
            // isSearchValueBasedCondition; for example, 26 gives 1200, 58 gives 1201 and 29 gives
            // 1202.
            if (isMultipleValueSupportedOperator(operator))
                return 1200
            else if (isSearchValueBasedCondition(operator))
                return 1201

            return 1202
        }

        fun isSearchValueBasedCondition(condition: Int): Boolean {
            // Rejects 29 to 57 and 59 to 63, so the between code 58 and every code outside that
            // span count as taking a search value.
            return condition != 29 && condition != 30 && condition != 32 && condition != 31 && condition != 33 && condition != 34 && condition != 35 && condition != 36 && condition != 37 && condition != 38 && condition != 39 && condition != 40 && condition != 41 && condition != 42 && condition != 43 && condition != 59 && condition != 60 && condition != 61 && condition != 62 && condition != 63 && condition != 45 && condition != 44 && condition != 46 && condition != 47 && condition != 48 && condition != 52 && condition != 53 && condition != 51 && condition != 56 && condition != 57 && condition != 55 && condition != 54 && condition != 49 && condition != 50
        }

        fun isMultipleValueSupportedOperator(operator: Int): Boolean {
            return operator == 26 || operator == 27 || operator == 18 || operator == 19
        }

        fun isDateOperator(operator: Int): Boolean {
            // Covers 18 to 21, 29 to 48 and 51 to 71. Compared with isDateRelatedCondition, it
            // adds 18 to 21, 29, 30 and 58, and it lacks 76.
            return operator == 18 || operator == 19 || operator == 29 || operator == 30 || operator == 32 || operator == 31 || operator == 33 || operator == 20 || operator == 21 || operator == 58 || operator == 34 || operator == 35 || operator == 36 ||
                    operator == 64 || operator == 37 || operator == 38 || operator == 52 || operator == 51 || operator == 53 || operator == 70 || operator == 55 || operator == 56 || operator == 57 || operator == 71 || operator == 54 || operator == 39 || operator == 65 || operator == 40 || operator == 41 || operator == 42 || operator == 43 || operator == 60 || operator == 59 || operator == 61 || operator == 62 ||
                    operator == 63 || operator == 66 || operator == 67 || operator == 44 || operator == 68 || operator == 45 || operator == 46 || operator == 48 || operator == 47 || operator == 69
        }

        fun isNvalueBasedCondition(operator: Int): Boolean {
            // Accepts 64 to 78 except 72.
            return operator == 64 || operator == 68 || operator == 75 || operator == 66 || operator == 73 || operator == 70 || operator == 76 || operator == 65 || operator == 69 || operator == 77 || operator == 67 || operator == 74 || operator == 71 || operator == 78
        }

        fun isDateRelatedCondition(operator: Int): Boolean {
            // Covers 31 to 48, 51 to 57, 59 to 71, and 76.
            return operator == 32 || operator == 31 || operator == 33 || operator == 34 || operator == 35 || operator == 36 || operator == 37 || operator == 38 || operator == 39 || operator == 40 || operator == 41 || operator == 42 || operator == 43 || operator == 59 || operator == 60 || operator == 61 || operator == 62 || operator == 63 || operator == 45 || operator == 44 || operator == 46 || operator == 47 || operator == 48 || operator == 52 || operator == 51 || operator == 53 || operator == 56 || operator == 57 || operator == 76 || operator == 55 || operator == 70 || operator == 71 || operator == 68 || operator == 64 || operator == 65 || operator == 69 || operator == 66 || operator == 67 || operator == 54
        }
    }
}
