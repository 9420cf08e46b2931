/*
 * Holds one rule condition's operator code and compared value, plus a checked flag, a result and a
 * slot index that are filled in while the rule's criteria are evaluated.
 */
package com.zoho.creator.framework.model.components.form

/**
 * One condition of a rule's criteria: an operator code and the value compared with. result holds
 * the outcome once checked; indexInParseString is where its outcome goes in the criteria string.
 */
class ZCRuleCondition(val value: String?, var operator: Int) {
    var isChecked = false
    var result = false
    /**
     * Stays -1 until setIndexInParseString gives it a place.
     */
    private var indexInParseString = -1

    fun getIndexInParseString(): Int {
        return indexInParseString
    }

    fun setIndexInParseString(indexInParseString: Int) {
        this.indexInParseString = indexInParseString
    }
}
