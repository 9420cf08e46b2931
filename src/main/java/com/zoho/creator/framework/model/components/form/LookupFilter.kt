/*
 * Turns a textual filter expression into an alternating list of parsed conditions and logical
 * operator strings. Construction stores the text and parses it at once: the text is cut at each
 * "&&" or "||", each piece is matched against one condition regex, and the resulting
 * LookupCondition objects and operators are appended through a helper that rejects two conditions
 * or two operators in a row. Parse failures are printed and swallowed, so the list may be empty or
 * hold only what was parsed before the failure.
 */
package com.zoho.creator.framework.model.components.form

import java.util.regex.Matcher
import java.util.regex.Pattern

class LookupFilter(conditionString: String) {

    private var conditionString: String = ""
    /**
     * Filled in text order, so "a == 1 && b == 2" yields [condition a, "&&", condition b].
     */
    val conditionAndOperators: MutableList<Any> = ArrayList<Any>()
    /**
     * Both alternatives are exactly two characters long, which the index arithmetic in
     * parseConditionString relies on.
     */
    private val regexForLogicalOperator: String = "(&&|\\|\\|)"
    /**
     * Group 1 is an optional "!", 2 the field, 3 one separator character, 4 the operator and 6 the
     * whole operand. Groups 7 to 10 hold the inside of ("..."), "...", (...) and '...' operands.
     * Groups 11 to 22 hold the count in the relative phrases: days, weeks, months and years, each
     * in the order last, next, ago.
     */
    private val regexForConditionExpression: String = "(!|)([\\w.]+?)( |.)(==|!=|<|<=|>|>=|startsWith|endsWith|contains|is|in)( |)(\\(\"(.*)\"\\)\\s*|\"(.*)\"\\s*|[0-9]*[.][0-9]*|\\((.*)\\)\\s*|\\'(.*)\\'|null|not null|yesterday|today|tomorrow|last ([0-9]*) days|next ([0-9]*) days|([0-9]*) days ago|last week|this week|next week|last ([0-9]*) weeks|next ([0-9]*) weeks|([0-9]*) weeks ago|last month|next month|this month|last ([0-9]*) months|next ([0-9]*) months|([0-9]*) months ago|last year|this year|next year|last ([0-9]*) years|next ([0-9]*) years|([0-9]*) years ago|[\\d]+)"

    init {
        this.conditionString = conditionString
        parseConditionString()
    }

    /**
     * The first item is accepted whatever its type. After it, a String may only follow a
     * LookupCondition, and a LookupCondition only a String. A violation throws, which stops the
     * parse in parseConditionString.
     */
    private fun addConditionOrOperator(obj: Any) {
        if (conditionAndOperators.size == 0) {
            conditionAndOperators.add(obj)
        } else {
            val conditionOrOperator = conditionAndOperators.get(conditionAndOperators.size - 1)
            if ((conditionOrOperator is LookupCondition) && (obj is String)) {
                conditionAndOperators.add(obj)
            } else if ((conditionOrOperator is String) && (obj is LookupCondition)) {
                conditionAndOperators.add(obj)
            } else {
                throw Exception("Condition in wrong order")
            }
        }
    }

    private fun parseConditionString() {
        try {
            if (isCombinedCondition()) {
                val pattern = Pattern.compile(regexForLogicalOperator)
                val patternMatcher: Matcher = pattern.matcher(conditionString)
                var startIndex = 0
                if (patternMatcher.groupCount() > 0) {
                    while (patternMatcher.find()) {
                        val andOrOperator: String = patternMatcher.group(1)
                        val andOrOperatorLastIndex = patternMatcher.start()
                        // The end index drops the one character before the operator, normally a
                        // space. For "a == 1 && b == 2" the "&&" starts at 7, giving indices 0 to
                        // 5, "a == 1".
                        val conditionString = this.conditionString.substring(startIndex, andOrOperatorLastIndex - 1)
                        startIndex = andOrOperatorLastIndex + 2//operator is two characters
                        // A piece with no regex match yields null, which is turned into an
                        // exception so no later pieces are parsed.
                        val lookupCondition = parseLookupCondition(conditionString) ?: throw Exception("LookupCondition object is null")
                        addConditionOrOperator(lookupCondition)
                        addConditionOrOperator(andOrOperator)
                    }
                } else {
                    throw Exception("Pattern does not match")
                }
                // The text after the last operator, " b == 2" in the example, becomes the final
                // condition, so a fully parsed list ends with a condition. Its leading space is
                // harmless because matching uses an unanchored find.
                val conditionString = this.conditionString.substring(startIndex, this.conditionString.length)
                val lookupCondition = parseLookupCondition(conditionString) ?: throw Exception("LookupCondition object is null")
                addConditionOrOperator(lookupCondition)
            } else {
                val lookupCondition = parseLookupCondition(conditionString) ?: throw Exception("LookupCondition object is null")
                addConditionOrOperator(lookupCondition)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * A plain substring test, so "&&" or "||" inside a quoted operand also sends the text down the
     * splitting path.
     */
    private fun isCombinedCondition(): Boolean {
        return conditionString.contains("&&") || conditionString.contains("||")
    }

    /**
     * Returns null when no condition matches anywhere in the text or when any step throws.
     */
    private fun parseLookupCondition(conditionString: String): LookupCondition? {
        return try {
            val conditionPattern = Pattern.compile(regexForConditionExpression)
            val conditionMatcher: Matcher = conditionPattern.matcher(conditionString)
            var lookupCondition: LookupCondition? = null
            if (conditionMatcher.find()) {
                // "!" changes the result only for contains (27 instead of 26); with any other
                // operator it has no effect.
                val condition = conditionMatcher.group(1)
                val field = conditionMatcher.group(2)
                val operator = conditionMatcher.group(4)
                var value = conditionMatcher.group(6)
                var operatorType: String = ""
                // Quoted or bracketed operands are replaced by their inner capture, so 'Name ==
                // "abc"' ends with value abc.
                if (value.startsWith("(\"")) {
                    value = conditionMatcher.group(7)
                } else if (value.startsWith("\"")) {
                    value = conditionMatcher.group(8)
                } else if (value.startsWith("(")) {
                    value = conditionMatcher.group(9)
                } else if (value.startsWith("'")) {
                    value = conditionMatcher.group(10)
                } else {
                    // A relative phrase records a phrase type and keeps only its count: "Date in
                    // last 7 days" gives operatorType "in last X days" and value "7". The "ago"
                    // tests need no prefix check, since only those phrases end in "ago".
                    if (value.startsWith("last") && value.endsWith("days")) {
                        operatorType = "in last X days"
                        value = conditionMatcher.group(11)
                    } else if (value.startsWith("next") && value.endsWith("days")) {
                        operatorType = "in next X days"
                        value = conditionMatcher.group(12)
                    } else if (value.endsWith("days ago")) {
                        operatorType="in X days ago"
                        value = conditionMatcher.group(13)
                    }
                    else if(value.startsWith("last") && value.endsWith("weeks")) {
                        operatorType = "in last X weeks"
                        value = conditionMatcher.group(14)
                    }
                    else if(value.startsWith("next") && value.endsWith("weeks")) {
                        operatorType = "in next X weeks"
                        value = conditionMatcher.group(15)
                    }
                    else if(value.endsWith("weeks ago")) {
                        operatorType = "in X weeks ago"
                        value = conditionMatcher.group(16)
                    }
                    else if(value.startsWith("last") && value.endsWith("months")) {
                        operatorType = "in last X months"
                        value = conditionMatcher.group(17)
                    }
                    else if(value.startsWith("next") && value.endsWith("months")) {
                        operatorType = "in next X months"
                        value = conditionMatcher.group(18)
                    }
                    else if(value.endsWith("months ago")) {
                        operatorType = "in X months ago"
                        value = conditionMatcher.group(19)
                    }
                    else if(value.startsWith("last") && value.endsWith("years")) {
                        operatorType = "in last X years"
                        value = conditionMatcher.group(20)
                    }
                    else if(value.startsWith("next") && value.endsWith("years")) {
                        operatorType = "in next X years"
                        value = conditionMatcher.group(21)
                    }
                    else if(value.endsWith("years ago")) {
                        operatorType = "in X years ago"
                        value = conditionMatcher.group(22)
                    }
                }
                // Operator type codes understood by LookupCondition; keyword operands carry no value of their own
                val operatorTypeCode = when (operator) {
                    "==" -> 18
                    "<" -> 20
                    "<=" -> 22
                    ">" -> 21
                    ">=" -> 23
                    "!=" -> 19
                    "contains" -> if (condition == "!") 27 else 26
                    "startsWith" -> 24
                    "endsWith" -> 25
                    "is" -> when (value) {
                        "today" -> { value = ""; 32 }
                        "yesterday" -> { value = ""; 31 }
                        "tomorrow" -> { value = ""; 33 }
                        "not null" -> { value = ""; 5002 }
                        "null" -> { value = ""; 5001 }
                        else -> -1
                    }
                    "in" -> when (value) {
                        "last month" -> { value = ""; 44 }
                        "this month" -> { value = ""; 45 }
                        "next month" -> { value = ""; 46 }
                        "last year" -> { value = ""; 51 }
                        "this year" -> { value = ""; 52 }
                        "next year" -> { value = ""; 53 }
                        "last week" -> { value = ""; 60 }
                        "this week" -> { value = ""; 59 }
                        "next week" -> { value = ""; 61 }
                        else ->{
                        // This branch is reached only for "in" operands that are not fixed
                        // keywords. It reads the count again, so the example finishes with value
                        // "7" and code 64. A quoted list under "in" has an empty operatorType and
                        // gets -1.
                        if(operatorType.length>0){
                            when(operatorType){
                                "in last X days"->{ value = conditionMatcher.group(11); 64}
                                "in next X days"->{ value = conditionMatcher.group(12); 65}
                                "in X days ago"->{ value = conditionMatcher.group(13); 5003}
                                "in last X weeks"->{ value = conditionMatcher.group(14); 73}
                                "in next X weeks"->{ value = conditionMatcher.group(15); 74}
                                "in X weeks ago"->{ value = conditionMatcher.group(16); 5004}
                                "in last X months"->{ value = conditionMatcher.group(17); 75}
                                "in next X months"->{ value = conditionMatcher.group(18); 77}
                                "in X months ago"->{ value = conditionMatcher.group(19); 5005}
                                "in last X years"->{ value = conditionMatcher.group(20); 76}
                                "in next X years"->{ value = conditionMatcher.group(21); 78}
                                "in X years ago"->{ value = conditionMatcher.group(22); 5006}
                                else -> -1
                            }
                        }
                        else{
                            -1
                        }

                    }}
                    else -> -1
                }
                // A condition is built for every match, even when the code is -1, so an
                // unsupported operator does not make this method return null.
                lookupCondition = LookupCondition(field, value, operatorTypeCode)
            }
            lookupCondition
        }catch ( e: Exception ){
            e.printStackTrace()
            null
        }
    }
}
