/*
 * One lookup condition: two string operands, an integer operator code, and a mutable value.
 */
package com.zoho.creator.framework.model.components.form

class LookupCondition(operator1: String, operator2: String, val operator: Int) {
    val operand1: String = operator1
    val operand2: String = operator2
    var operand2FieldValue = ""
}
