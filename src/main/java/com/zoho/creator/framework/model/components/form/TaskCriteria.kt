/*
 * Decides whether a record satisfies a textual rule condition made of clauses such as `Amount >
 * 10` joined by `&&`, `||`, `!` and parentheses. There are two evaluation paths. The map-based
 * `executeRule` matches every clause with a regex and checks it against the supplied field values.
 * It then replaces each clause with `1` or `0` and folds the result with a two-stack evaluator.
 * The three-argument constructor instead parses the condition once into a skeleton of operators
 * with one slot per clause, and registers a `ZCRuleCondition` for each slot in
 * `conditionDictionary`. The single-field `executeRule` then fills those slots as field values
 * arrive and folds the skeleton only when enough conditions have been checked. Both paths share
 * `searchWithCondition`, which compares one value according to the field type.
 */
package com.zoho.creator.framework.model.components.form

import android.text.Html
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.Stack
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Parsed state and the checked-condition count accumulate on the instance across calls; nothing in
 * the class resets them.
 */
class TaskCriteria {

    var isAllRecordTask = false
    var setValuesHashMap = HashMap<String, String>()

    /**
     * Only stores the inputs and does not parse, so `conditionDictionary` stays empty and
     * `parsedString` stays null. With this constructor, results come from the map-based
     * `executeRule`, which re-reads the raw string on every call.
     */
    constructor(condition: String, conditionFieldsLinkName: List<String>)
    {
        this.conditonString = condition
        this.conditonFieldLinkName = conditionFieldsLinkName
    }

    /**
     * Parsing must run after the delegated constructor has assigned `conditonString`, because
     * `parseConditionString` reads it and may rewrite it.
     */
    constructor(condition: String,conditionFieldsLinkName: List<String>, executeOn: Int) : this(condition,conditionFieldsLinkName) {
        this.executeOn = executeOn
        parseConditionString()
    }

    fun setSuccessMessageValue(successMessageValue: String) {

    }

    fun setOpenUrlValue(openUrlValue: String) {

    }

    /**
     * After `parseConditionString` the returned text may be wrapped in an extra pair of
     * parentheses.
     */
    override fun toString(): String {
        return this.conditonString
    }

    /**
     * Keyed by the field link name, or by its first dot-separated segment. Each list holds one
     * condition per clause naming that key, and each condition remembers its slot index in
     * `parsedString`.
     */
    private val conditionDictionary = HashMap<String,MutableList<ZCRuleCondition>>()
    private var conditonString: String
    /**
     * One entry per clause, in the order the clauses appear. `parseConditionString` consumes the
     * entries in that order, so a mismatch attaches clauses to the wrong field.
     */
    var conditonFieldLinkName = listOf<String>()
        private set
    /**
     * Scratch buffer for the characters of the clause currently being read. It is padded with NUL
     * characters after each flush.
     */
    private var expressionString: CharArray? = null
    /**
     * Skeleton of the condition: parentheses, single `&` and `|`, `!`, and one slot per clause
     * that holds `' '` until it is overwritten with `'1'` or `'0'`.
     */
    private var parsedString : CharArray? = null
    /**
     * Number of characters of `parsedString` actually used; the array itself may be longer.
     */
    private var parsedStringLength : Int = 0
    /**
     * Counts conditions that have been evaluated at least once. It is compared with the number of
     * field link names to decide when the skeleton can be folded.
     */
    private var numberOfFieldsChecked : Int = 0
    private var shouldExecuteOppsTask = false
    /**
     * Stays -1 unless the three-argument constructor runs, in which case `canExecuteNow` returns
     * false.
     */
    private var executeOn = -1


    /**
     * Group 1 is the field link name, group 2 one separator character, group 3 the operator and
     * group 5 the value. For `Name.contains("ab")` the groups are `Name`, `.`, `contains` and
     * `("ab")`. The regex backtracks from `<` to `<=` when the `=` cannot start a value, so `a <=
     * 5` yields operator `<=` and value `5`.
     */
    private val patternForParseConditionString = "([\\w.]+?)( |.)(is|in|==|!=|<|<=|>|>=|startsWith|endsWith|contains)( |)(\\(\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\"\\)|\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\"|[0-9]*[.][0-9]*|[\\d]+|true|false|null|not null|yesterday|today|tomorrow|last [\\d]+ days|next [\\d]+ days|ago [\\d]+ days)"
    /**
     * Greedy, so group 2 spans from the first quote to the last quote.
     */
    private val patternForGetStringBetweenQuotes = "(\"(.*)\")"

    /**
     * Works with either constructor because it ignores the parsed state. The map keys must equal
     * the text captured as the field link name.
     */
    fun executeRule(conditionFieldsRecordValue: HashMap<String, ZCRecordValue>,dateFormatString : String) : Boolean {
        var conditionResult : Boolean = false
        conditionResult = evaluateCondition(conditonString,conditionFieldsRecordValue,dateFormatString)
        return conditionResult
    }

    /**
     * The regex is compiled on each call. A clause whose field is missing from the map counts as
     * false. After the loop, the string should hold only `1`, `0`, spaces, parentheses, `!`, `&&`
     * and `||`. For example, `a == 1 && b == 2` with only `a` matching becomes `1 && 0`, which is
     * false.
     */
    private fun evaluateCondition(condition: String, fieldValues: HashMap<String, ZCRecordValue>, dateFormat: String): Boolean {
        var conditionRule: ZCRuleCondition
        var result = false
        var conditionPattern = patternForParseConditionString
        try {
            val fieldPattern = Pattern.compile(conditionPattern)
            val fieldMatcher = fieldPattern.matcher(condition)
            var simplifiedCondition = condition
            while (fieldMatcher.find()) {
                var fieldLinkName = fieldMatcher.group(1)
                var operatorSubString = fieldMatcher.group(3)
                var operatorValue = fieldMatcher.group(5)
                // Quoted and parenthesised values are cut to the text between the first and last
                // quote, so `("ab")` becomes `ab`; backslash escapes are left as written.
                if (operatorValue.startsWith("(") || operatorValue.startsWith("\"")) {
                    val valuePattern = patternForGetStringBetweenQuotes
                    val valueReplacer = Pattern.compile(valuePattern)
                    val valueMatcher = valueReplacer.matcher(operatorValue)
                    if (valueMatcher.find()) {
                        operatorValue = valueMatcher.group(2)
                    }
                }
                // Maps the operator token to the numeric code that `searchWithCondition` switches
                // on.
                val operator = getOperatorFromString(operatorSubString);
                conditionRule = ZCRuleCondition(operatorValue, operator)
                val fieldValue = fieldValues.get(fieldLinkName)
                result = if (fieldValue != null) {
                    searchWithCondition(conditionRule,fieldValue,dateFormat);
                } else {
                    false
                }
                // A literal (non-regex) replacement of every occurrence of the matched text.
                // Identical clauses therefore all receive the same digit.
                simplifiedCondition = simplifiedCondition.replace(fieldMatcher.group(), if (result) "1" else "0")
            }
            result = evaluateSimplifiedExpression(simplifiedCondition)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Returns -1 for any token not listed. Both `is` and `==` map to the same equality code.
     */
    private fun getOperatorFromString(operatorString: String): Int {
        var operatorValue = -1;
        when (operatorString) {
            "is" -> operatorValue = 18;
            "==" -> operatorValue = 18;
            "!=" -> operatorValue = 19;
            "<" -> operatorValue = 20;
            ">" -> operatorValue = 21;
            "<=" -> operatorValue = 22;
            ">=" -> operatorValue = 23;
            "startsWith" -> operatorValue = 24;
            "endsWith" -> operatorValue = 25;
            "contains" -> operatorValue = 26;
            "is null" -> operatorValue = 29;
            "in" -> operatorValue = 72;
        }
        return operatorValue;
    }

    /**
     * Two-stack evaluation: values are booleans, and operators are `(`, `!`, `&` and `|`.
     * Characters other than the recognised ones fall through to the final `i++` and are ignored.
     * Malformed input makes `Stack.pop` throw `EmptyStackException`. For example, `!(1&&0)` pushes
     * `!`, `(`, true, `&`, false. The `)` then applies `&` to give false, and the leftover `!` at
     * the end turns it into true.
     */
    private fun evaluateSimplifiedExpression(expression: String): Boolean {
        val tokens = expression.toCharArray();
        // Stack for operand values: 'values'
        val values = Stack<Boolean>();
        // Stack for Operators: 'ops'
        val ops = Stack<Char>();
        var i = 0;
        while (i < tokens.size) {
            // Current token is a whitespace, skip it
            if (tokens[i] == ' ') {
                i++;
                continue;
            }
            if (tokens[i] == '1') {
                values.push(true);
            } else if (tokens[i] == '0') {
                values.push(false);
            } else if (tokens[i] == '(' || tokens[i] == '!') {
                ops.push(tokens[i]);
            } else if (tokens[i] == ')') {
                // Reduces everything back to the matching `(`, which is then discarded by the
                // `pop` after the loop.
                while (ops.peek() != '(') {
                    if (ops.peek() == '!') {
                        values.push(!values.pop());
                        ops.pop();
                    } else {
                        val firstOperand = values.pop()
                        val secondOperand = values.pop()
                        // The first popped value is the right operand; the order does not matter
                        // for `&` and `|`.
                        values.push(applyOp(ops.peek(), firstOperand, secondOperand))
                        ops.pop()
                    }
                }
                ops.pop()
            } else if (tokens[i] == '&' || tokens[i] == '|') {
                // & binds tighter than |, and equal operators are reduced left to right. For
                // example, "1|0&0" is evaluated as 1|(0&0) = 1.
                while (!ops.empty() && hasPrecedence(tokens[i], ops.peek())) {
                    if (ops.peek() == '!') {
                        values.push(!values.pop())
                        ops.pop();
                    } else {

                        val firstOperand = values.pop()
                        val secondOperand = values.pop()
                        values.push(applyOp(ops.peek(), firstOperand, secondOperand))
                        ops.pop()
                    }
                }
                ops.push(tokens[i]);
                // Skip the second character of "&&" or "||"
                i++;
            }
            i++;
        }

        // Entire expression has been parsed at
        // this point, apply remaining ops to
        // remaining values
        while (!ops.empty()) {
            if (ops.peek() == '!') {
                values.push(!values.pop());
                ops.pop();
            } else {
                val firstOperand = values.pop();
                val secondOperand = values.pop();
                values.push(applyOp(ops.peek(), firstOperand, secondOperand));
                ops.pop();
            }
        }

        // Top of 'values' contains result, return it
        return values.pop();
    }

    // Returns false when 'op2' is a parenthesis, or when
    // 'op1' is '&' and 'op2' is '|'; otherwise returns
    // true, so '&' binds tighter than '|'.
    private fun hasPrecedence(op1: Char, op2: Char): Boolean {
        if (op2 == '(' || op2 == ')')
            return false
        // When `op2` is `!`, this returns true, so a pending negation is applied to its operand
        // before the new binary operator is pushed.
        return !(op1 == '&' && op2 == '|')
    }

    // A utility method to apply an
    // operator 'op' on operands 'a'
    // and 'b'. Return the result.
    private fun applyOp(op: Char, b: Boolean, a: Boolean): Boolean {
        if (op == '&')
            return a && b
        if (op == '|')
            return a || b
        // Any other character, such as a `(` left on the stack by unbalanced input, yields false.
        return false
    }

    /**
     * The loop body always returns on its first pass. The caller passes the text after a `.`, so
     * `contains("x") && ...` returns true.
     */
    private fun checkConditionString(condition: String): Boolean
    {
        while (true) {

            if (condition.length >= 9 && condition.substring(0, 9) == "contains(") {
                return true;
            }
            else if (condition.length >= 11 && condition.substring(0, 11) == "startsWith(") {
                return true;
            }
            else if (condition.length >= 9 && condition.substring(0, 9) == "endsWith(") {
                return true;
            }
            return false;
        }
    }

    /**
     * `!` counts only when not followed by `=`, so `!=` stays part of a clause. `&` and `|` count
     * only when doubled.
     */
    private fun isLogicalOperator(currentChar : Char, nextChar : Char) : Boolean
    {
        if ((currentChar == '!' && nextChar != '=') || (currentChar == '&' && nextChar == '&') || (currentChar == '|' && nextChar == '|'))
        {
            return true
        }
        return false
    }

    /**
     * These are the characters that can begin a comparison; `.` is included for the method-style
     * operators.
     */
    private fun isOperator(currentChar: Char): Boolean {
        return currentChar == '!' || currentChar == '.' || currentChar == '=' || currentChar == '<' || currentChar == '>'
    }

    /**
     * Walks the condition character by character. Outside quotes and method calls, parentheses and
     * logical operators go to the skeleton and spaces are dropped. Everything else accumulates in
     * `expressionString` until a `)` or logical operator flushes it as one clause. For example, `a
     * == 1 && b == 2` with names `[a, b]` becomes `(a == 1 && b == 2)`, and the skeleton ends as
     * `( & )`. Slot 1 is registered for `a` and slot 3 for `b`.
     */
    private fun parseConditionString() {

        // Flushing happens only at `)` or a logical operator, so wrapping guarantees the last
        // clause of a compound condition is flushed by the closing parenthesis.
        conditonString = if (conditonString.contains("||") || conditonString.contains("&&")) {
            "(" + conditonString + ")"
        } else {
            conditonString
        }
        var outputIndex = 0
        var inOperator = false
        var isMethodOperator = false
        val conditionStringLength = conditonString.length
        var parsedIndex = 0
        parsedString = CharArray(conditonString.length)
        expressionString = CharArray(conditonString.length)
        var expressionIndex = 0
        // Index of the next field link name to attach to a flushed clause.
        var jsonFieldIndex = 0
        while (parsedIndex < conditionStringLength) {
            var currentChar = conditonString[parsedIndex]
            // A `(` inside quotes or inside a `.contains(` style call belongs to the clause text
            // instead.
            if(currentChar == '(' && !isMethodOperator && !inOperator)
            {
                parsedString!![outputIndex++] = '('
                parsedIndex++
            }
            else if (currentChar != ' ' || inOperator) {
                // A NUL character stands for the position past the end of the string.
                var nextChar: Char = if (parsedIndex + 1 != conditionStringLength) {
                    conditonString[parsedIndex + 1]
                } else {
                    Char(0)
                }
                if ((currentChar == ')' || isLogicalOperator(currentChar,nextChar)) && !inOperator)
                {
                    // This `)` closes a method call such as `.contains("x")`, so it stays in the
                    // clause and the method state ends.
                    if (isMethodOperator) {
                        expressionString!![expressionIndex++] = currentChar
                        parsedIndex++
                        isMethodOperator = false
                    }
                    else if(outputIndex != 0 && currentChar == ')' && parsedString!![outputIndex-1] == '(')
                    {
                        val outputStringBuilder = StringBuilder()
                        outputStringBuilder.append(String(parsedString!!))
                        outputStringBuilder.deleteCharAt(outputIndex-1)
                        parsedString = outputStringBuilder.toString().toCharArray()
                        outputIndex--
                        parsedIndex++
                        continue
                    }
                    else {
                        // Nothing is flushed when no clause text is pending, for example for a `)`
                        // directly followed by `&&`.
                        if (expressionIndex != 0) {
                            val expressionString = String(expressionString!!)
                            parseExpressionString(expressionString, conditonFieldLinkName[jsonFieldIndex++], outputIndex)
                            parsedString!![outputIndex++] = ' '
                            // Clearing matters because the next flush builds a String from the
                            // whole array. Without it, leftover characters from a longer clause
                            // would trail the next one.
                            for (index in 0 until expressionIndex) {
                                this.expressionString!![index] = 0.toChar()
                            }
                            expressionIndex = 0
                        }
                        parsedString!![outputIndex++] = currentChar
                        // `&&` and `||` consume two input characters but write one to the
                        // skeleton; `!` consumes one.
                        if (currentChar == '&' || currentChar == '|') {
                            parsedIndex++
                        }
                        parsedIndex++
                    }
                }
                else if(currentChar == '.' && (nextChar == 'c' || nextChar == 's' || nextChar == 'e'))
                {
                    val conditionValue = conditonString.substring(parsedIndex+1)

                    if(checkConditionString(conditionValue) && !inOperator)
                    {
                        isMethodOperator = true
                    }
                    expressionString!![expressionIndex++] = currentChar
                    parsedIndex++
                }
                else{
                    // Quote characters toggle quoted mode and are kept in the clause.
                    // `parseExpressionString` later uses them to locate the value.
                    if (currentChar == '"') {
                        inOperator = !inOperator
                    } else if (currentChar == '\\') {
                        // An escaped quote is stored as `"` without toggling quoted mode. So
                        // `"a\"b"` keeps the clause quoted, and its value later becomes `a"b`.
                        if (nextChar == '"') {
                            currentChar = '"'
                            parsedIndex++
                        } else if (nextChar == 'n') {
                            currentChar = '\n'
                            parsedIndex++
                        } else if (nextChar == 't') {
                            currentChar = '\t'
                            parsedIndex++
                        } else {
                            // Any other escaped character is dropped, keeping the backslash
                            currentChar = '\\'
                            parsedIndex++
                        }
                    }
                    expressionString!![expressionIndex++] = currentChar
                    parsedIndex++
                }
            }
            else
            {
                parsedIndex++
                continue
            }
        }

        // With a single condition field the remaining expression is parsed here
        if (conditonFieldLinkName.size == 1) {
            parseExpressionString(String(expressionString!!), conditonFieldLinkName[jsonFieldIndex], outputIndex)
            parsedString!![outputIndex++] = ' '
        }
        // Characters beyond this length are the array's initial NUL characters and are never read.
        parsedStringLength = outputIndex
    }


    /**
     * Turns one space-free clause into a `ZCRuleCondition` and registers it for slot `index`.
     */
    private fun parseExpressionString(expressionString: String, key: String, index: Int) {
        var fieldName = expressionString
        var fieldKey = key
        // Removes the NUL padding carried over from the `expressionString` buffer, along with any
        // other control characters.
        fieldName = fieldName.replace("[\\x00-\\x1F]".toRegex(), "")
        val expressionStringLength = fieldName.length
        var expressionIndex = 0
        var operatorOrOneExpressionValueOffset = 0

        // Dotted keys are reduced to their first segment after trailing empty segments are
        // dropped, so `sub.field` registers under `sub`.
        if (key.contains("."))
        {
            var conditionFieldLinkName = key
            val subFormSubFieldLinkNames = conditionFieldLinkName.split("\\.".toRegex()).toTypedArray()
            var actualSubFormSubFieldLinkNamesForHiddenFields = subFormSubFieldLinkNames
            actualSubFormSubFieldLinkNamesForHiddenFields = actualSubFormSubFieldLinkNamesForHiddenFields.take(subFormSubFieldLinkNames.indexOfLast{it.isNotEmpty()}+1).toTypedArray()
            conditionFieldLinkName = actualSubFormSubFieldLinkNamesForHiddenFields[0]
            fieldKey = conditionFieldLinkName
        }

        // Spaces were removed during parsing, so `a is null` arrives here as `aisnull`.
        if (fieldName.endsWith("isnull")) {
            updateCondtionDictionaryWithKey(fieldKey, "", 29, index)
        } else if (fieldName.endsWith("isnotnull")) {
            updateCondtionDictionaryWithKey(fieldKey, "", 30, index)
        } else {
            // Stays true unless an operator character fails to form a valid operator
            var noInvalidOperator = true
            // Stays false if the scan ends without an operator. `addDefaultCondition` then becomes
            // true only if no operator character was rejected.
            var addDefaultCondition = false
            while (true) {
                if (expressionIndex >= expressionStringLength) {
                    addDefaultCondition = noInvalidOperator
                    break
                }
                val currChar = fieldName[expressionIndex]
                // Scans for the first character that can start an operator. Earlier characters are
                // taken as the field name.
                if (!isOperator(currChar)) {
                    expressionIndex++
                    continue
                }
                val nextChar = fieldName[expressionIndex + 1]
                var subString = fieldName.substring(expressionIndex + 1);
                val operator = determineWhichConditionOperatorUsingFirstCharacter(currChar, nextChar, subString)
                // A `.` not followed by a known method name, such as a dot inside a name, is
                // rejected and the scan continues. This also prevents the default condition from
                // being registered.
                if (operator == 0) {
                    noInvalidOperator = false
                    expressionIndex++
                    continue
                }
                var value: String
                // Quoted values take the text between the first and last double quote, or else
                // between the first and last single quote.
                if (fieldName.indexOf("\"") != -1) {
                    value = fieldName.substring(fieldName.indexOf("\"") + 1, fieldName.lastIndexOf("\""))
                } else if (fieldName.indexOf("'") != -1) {
                    value = fieldName.substring(fieldName.indexOf("'") + 1, fieldName.lastIndexOf("'"))
                } else {
                    // Unquoted values start after the operator: one character for `<` and `>`, two
                    // otherwise. In `a<=5`, `<` is at index 1 with code 22, so the value starts at
                    // index 3 and is `5`.
                    if (operator == 20 || operator == 21) {
                        operatorOrOneExpressionValueOffset = expressionIndex + 1
                    } else {
                        operatorOrOneExpressionValueOffset = expressionIndex + 2
                    }
                    value = fieldName.substring(operatorOrOneExpressionValueOffset, fieldName.length)
                }
                // This special value is replaced by the current user's first email address. If the
                // user cannot be fetched, the literal text is kept.
                if (value == "zoho.loginuserid") {
                    var zohoUser: ZOHOUser? = null
                    try {
                        zohoUser = ZOHOCreator.getZohoUser(false)
                    } catch (e: ZCException) {
                        e.printStackTrace()
                    }
                    if (zohoUser != null) {
                        value = zohoUser.emailAddresses.get(0)
                    }
                }
                // Only the first valid operator in a clause is used.
                updateCondtionDictionaryWithKey(fieldKey, value, operator, index)
                break
            }
            // A bare clause with no operator, such as `Approved`, is registered as equality with
            // `true`.
            if (addDefaultCondition) {
                updateCondtionDictionaryWithKey(fieldKey, "true", 18, index)
            }
        }
    }

    /**
     * Incremental path for conditions parsed by the three-argument constructor. Each call records
     * the results for one field. The skeleton is folded only once the checked count reaches the
     * number of field link names; before that, the initial false is returned. With names `[a, b]`,
     * the call for `a` returns false, and the call for `b` evaluates the whole condition. A null
     * date format becomes empty, which makes `searchWithCondition` use the field's own format.
     */
    fun executeRule(fieldRecordValue: ZCRecordValue, dateFormat: String?) : Boolean? {
        var result : Boolean? = false
        setFieldValueAndEvaluate(fieldRecordValue, dateFormat ?: "")
        if (numberOfFieldsChecked >= conditonFieldLinkName.size) {
            try {
                result = evaluateExpressionInParseString()
            } catch (e: Exception) {
               e.printStackTrace()
            }
        }
        else if(shouldExecuteOppsTask)
        {
            return false
        }
        return result
    }

    /**
     * `field.fieldName` must equal the dictionary key, which is the link name or its first
     * segment. Every clause on that field has its slot overwritten with `'1'` or `'0'`.
     */
    private fun setFieldValueAndEvaluate(fieldRecordValue: ZCRecordValue, dateFormat: String) {
        val field = fieldRecordValue.getField()
        val conditions = conditionDictionary[field.fieldName]
        if (conditions != null) {
            val conditionsCount = conditions.size
            for (conditionIndex in 0 until conditionsCount) {
                val conditon = conditions[conditionIndex]
                conditon.result = searchWithCondition(conditon, fieldRecordValue, dateFormat)
                parsedString!![conditon.getIndexInParseString()] = if (conditon.result) '1' else '0'
                // Each condition is counted once, however many times its field is reported.
                if (!conditon.isChecked) {
                    conditon.isChecked = true
                    numberOfFieldsChecked++
                }
            }
        }
    }

    /**
     * Dispatches on field type: numeric-like fields, decision check boxes, date and time fields,
     * and then all other fields compared as text or choices.
     */
    private fun searchWithCondition(conditon: ZCRuleCondition, fieldRecordValue: ZCRecordValue, dateFormat: String): Boolean {
        val field = fieldRecordValue.getField()
        var result = false
        var conditonValue = conditon.value ?: ""


        // For number and auto-number fields, and for formula fields with a comparison operator,
        // the values `null` and `not null` switch the stored condition's operator to 29 or 30.
        // This change persists on the condition object.
        if (ZCFieldType.isNumberField(field.getType())
                || field.getType() === ZCFieldType.AUTO_NUMBER || (field.getType() === ZCFieldType.FORMULA && ((conditon.operator == 22
                        || conditon.operator == 20
                        || conditon.operator == 21
                        || conditon.operator == 23)))) {
            // 29: is null, 30: is not null
            if (conditonValue.equals("null", true)) {
                conditon.operator = 29
            } else if (conditonValue.equals("not null", true)) {
                conditon.operator = 30
            }
        }
        // Empty values skip numeric parsing and reach the text branch. For example, an empty
        // number field tested with `is null` is compared as `""` there, so operator 29 returns
        // true.
        if (!(ZCFieldType.isChoiceField(field.getType()) || ZCFieldType.isCompositeField(field.getType()) || fieldRecordValue.value == "") &&
                (ZCFieldType.isNumberField(field.getType()) || field.getType() === ZCFieldType.AUTO_NUMBER || (field.getType() === ZCFieldType.FORMULA && (conditon.operator == 22
                        || conditon.operator == 20
                        || conditon.operator == 21
                        || conditon.operator == 23)))) {
            // In this branch, hidden or disabled fields fail every operator.
            if (field.isHidden || field.isDisabled) {
                return false
            }
            when (conditon.operator) {
                29 -> return fieldRecordValue.value.length == 0
                30 -> return fieldRecordValue.value.length != 0
                18 -> return fieldRecordValue.value.toDouble() == conditonValue.toDouble()
                19 -> {
                    result = fieldRecordValue.value.toDouble() == conditonValue.toDouble()
                    return !result
                }
                20 -> return fieldRecordValue.value.toDouble() < conditonValue.toDouble()
                21 -> return fieldRecordValue.value.toDouble() > conditonValue.toDouble()
                22 -> return fieldRecordValue.value.toDouble() <= conditonValue.toDouble()
                23 -> return fieldRecordValue.value.toDouble() >= conditonValue.toDouble()
                else -> return result
            }
        } else if (field.getType() === ZCFieldType.DECISION_CHECK_BOX) {
            // Any condition value containing `true` is compared as `true`; anything else is
            // compared as `false`. Only equality is supported.
            val decisionBoxValue = if (conditonValue.contains("true")) "true" else "false"
            if (field.isHidden || field.isDisabled) {
                return false
            }
            if (conditon.operator == 18) {
                return fieldRecordValue.value.equals(decisionBoxValue, true)
            }
            return false
        } else if (field.getType() === ZCFieldType.DATE || field.getType() === ZCFieldType.DATE_TIME || field.getType() === ZCFieldType.TIME) {
            if (field.isHidden || field.isDisabled) {
                return false
            }
            // When no format is passed, the format comes from the field: the time format for TIME,
            // the date and time formats joined by a space for DATE_TIME, and the date format
            // otherwise.
            val dateFormatString = if (dateFormat.length == 0) {
                if (field.getType() === ZCFieldType.TIME) {
                    field.getTimeFormat()
                } else if (field.getType() === ZCFieldType.DATE_TIME) {
                    field.getBaseForm()!!.getDateFormat() + " " + field.getTimeFormat()
                } else {
                    field.getBaseForm()!!.getDateFormat()
                }
            } else {
                dateFormat
            }
            val sdf = SimpleDateFormat(dateFormatString)
            // Formatting the current time and parsing it back truncates it to the pattern's
            // precision; a date-only pattern gives midnight today.
            val currentDateInStringFormat = sdf.format(Date())
            var fieldValue: Date? = null
            try {
                fieldValue = sdf.parse(fieldRecordValue.value)
            } catch (e: ParseException) {
            }
            var fieldValueInDateFormat: Date? = null
            try {
                fieldValueInDateFormat = sdf.parse(conditonValue)
            } catch (e: ParseException) {
            }
            var currentDate: Date? = null
            try {
                currentDate = sdf.parse(currentDateInStringFormat)
            } catch (e: ParseException) {
            }
            // calendar1 holds the current time, calendar2 the field's date
            val calendar1 = GregorianCalendar()
            val calendar2 = GregorianCalendar()
            calendar2.setTime(currentDate!!)

            var quickLastDays = 0
            var quickLastWeeks = 0
            var quickLastMonths = 0
            var quickLastYears = 0

            if (fieldValue != null) {
                calendar2.setTime(fieldValue);
                // Absolute whole-day distance; `TimeUnit.convert` truncates, so 36 hours counts as
                // 1 day. Weeks are days divided by 7, so 10 days gives 1.
                quickLastDays = Math.abs(getDateDiff(fieldValue, currentDate, TimeUnit.DAYS)).toInt();
                quickLastWeeks = (Math.abs(getDateDiff(fieldValue, currentDate, TimeUnit.DAYS)) / 7).toInt()
                // Signed differences, field minus now, using 0-based months. A field in March of
                // last year, compared in January, gives years -1 and months -12 + 2 - 0 = -10.
                quickLastYears = calendar2.get(Calendar.YEAR) - calendar1.get(Calendar.YEAR)
                quickLastMonths = quickLastYears * 12 + calendar2.get(Calendar.MONTH) - calendar1.get(Calendar.MONTH);
            }
            // These three codes are decided before the null check, so an unparsable field value
            // counts as not equal.
            when (conditon.operator) {
                29 -> return fieldRecordValue.value.length == 0
                30 -> return fieldRecordValue.value.length != 0
                19 ->  return if (fieldValue == null) {
                        true
                    } else {
                        fieldValue.compareTo(fieldValueInDateFormat!!) != 0
                    }
            }
            // The remaining operators only match when the field holds a date
            if (fieldValue == null) {
                return false
            }
            // Codes 18 to 23 compare the parsed dates. Later codes compare the distances computed
            // above against fixed bounds or against the condition value parsed as an integer.
            when (conditon.operator) {
                18 -> return fieldValue.compareTo(fieldValueInDateFormat!!) == 0
                20 -> return fieldValue.compareTo(fieldValueInDateFormat!!) < 0
                21 -> return fieldValue.compareTo(fieldValueInDateFormat!!) > 0
                22 -> return fieldValue.compareTo(fieldValueInDateFormat!!) <= 0
                23 -> return fieldValue.compareTo(fieldValueInDateFormat!!) >= 0
                31 -> return quickLastDays == 1
                32 -> return quickLastDays == 0
                33 -> return quickLastDays == 1
                34 -> return 7 >= quickLastDays && quickLastDays > 0
                35 -> return 30 >= quickLastDays && quickLastDays > 0
                36 -> return 60 >= quickLastDays && quickLastDays > 0
                37 -> return 90 >= quickLastDays && quickLastDays > 0
                38 -> return 120 >= quickLastDays && quickLastDays > 0

                39 -> return 7 <= quickLastDays && quickLastDays < 0
                40 -> return 30 <= quickLastDays && quickLastDays < 0
                41 -> return 60 <= quickLastDays && quickLastDays < 0
                42 -> return 90 <= quickLastDays && quickLastDays < 0
                43 -> return 120 <= quickLastDays && quickLastDays < 0

                44 -> return quickLastMonths == 1
                45 -> return quickLastMonths == 0
                46 -> return quickLastMonths == 1
                47 -> return quickLastMonths == 1 || quickLastMonths == 0
                48 -> return quickLastMonths == 1 || quickLastMonths == 0

                51 -> return quickLastYears == 1
                52 -> return quickLastYears == 0
                53 -> return quickLastYears == 1
                54 -> return 2 >= quickLastYears && quickLastDays > 0
                55 -> return 2 >= quickLastYears && quickLastDays < 0
                56 -> return quickLastYears == 1 || quickLastYears == 0
                57 -> return quickLastYears == 1 || quickLastYears == 0

                59 -> return quickLastWeeks == 0
                60 -> return quickLastWeeks == 1
                61 -> return quickLastWeeks == 1
                62 -> return quickLastWeeks == 1 || quickLastWeeks == 0
                63 -> return quickLastWeeks == 1 || quickLastWeeks == 0

                64 -> return conditonValue.toInt() >= quickLastDays && quickLastDays > 0
                65 -> return conditonValue.toInt() <= quickLastDays && quickLastDays < 0
                68 -> return conditonValue.toInt() >= quickLastMonths && quickLastDays > 0
                69 -> return conditonValue.toInt() <= quickLastMonths && quickLastDays < 0
                70 -> return conditonValue.toInt() >= quickLastYears && quickLastDays > 0
                71 -> return conditonValue.toInt() <= quickLastYears && quickLastDays < 0
                73 -> return conditonValue.toInt() >= quickLastWeeks && quickLastDays > 0
                74 -> return conditonValue.toInt() <= quickLastWeeks && quickLastDays < 0
                75 -> return conditonValue.toInt() >= quickLastMonths && quickLastDays > 0
                77 -> return conditonValue.toInt() <= quickLastMonths && quickLastDays < 0
                else -> return false
            }
        } else {
            // Builds either one text value or, for multi-choice fields, a list of selected keys;
            // the operator tests below run on one of these.
            var lookupLinkName: String? = null
            val fieldSelectedValues: MutableList<String> = ArrayList()
            val fieldValues: String?
            if (ZCFieldType.isChoiceField(field.getType())) {
                // Hidden or disabled choice fields behave as having nothing selected, so only
                // emptiness tests can succeed.
                if (field.isHidden || field.isDisabled) {
                    fieldSelectedValues.clear()

                    fieldValues = ""
                } else {
                    if (ZCFieldType.isMultiChoiceField(field.getType())) {
                        val selectedValues = fieldRecordValue.getChoiceValues()
                        for (choiceModel in selectedValues) {
                            // Lookup keys are decoded from HTML with `Html.fromHtml` before
                            // comparison, so `&amp;` compares as `&`.
                            if (field.isLookup) {
                                fieldSelectedValues.add(Html.fromHtml(choiceModel.key).toString())
                            } else {
                                fieldSelectedValues.add(choiceModel.key)
                            }
                        }
                        fieldValues = ""
                    } else {
                        if (fieldRecordValue.choiceValue != null) {
                            fieldValues = if (field.isLookup) {
                                Html.fromHtml(fieldRecordValue.choiceValue!!.key).toString()
                            } else {
                                fieldRecordValue.choiceValue!!.key
                            }
                        } else {
                            fieldValues = ""
                        }
                    }
                }
            } else if (field.isHidden || field.isDisabled) {
                fieldValues = ""
            } else if (field.getType() === ZCFieldType.NAME) {
                // Compares only the name part whose label equals the rule's sub-field link name.
                // If no part matches, the value is empty.
                if (field.getFieldRule()!!.getConditionFieldsSubFieldLinkName() == field.getPrefixLabelName()) {
                    lookupLinkName = fieldRecordValue.prefixValue
                } else if (field.getFieldRule()!!.getConditionFieldsSubFieldLinkName() == field.getFirstNameLabelName()) {
                    lookupLinkName = fieldRecordValue.firstNameValue
                } else if (field.getFieldRule()!!.getConditionFieldsSubFieldLinkName() == field.getLastNameLabelName()) {
                    lookupLinkName = fieldRecordValue.lastNameValue
                } else if (field.getFieldRule()!!.getConditionFieldsSubFieldLinkName() == field.getSuffixLabelName()) {
                    lookupLinkName = fieldRecordValue.suffixValue
                }

                // If the sub-field link name matches no part, fieldValues is empty.
                fieldValues = lookupLinkName ?: ""
            } else if (field.getType() === ZCFieldType.ADDRESS) {
                // Picks the address part whose label equals the rule's sub-field link name, in the
                // same way as for names.
                if (field.getFieldRule()!!.getConditionFieldsSubFieldLinkName() == field.getAddressLine1LabelName()) {
                    lookupLinkName = fieldRecordValue.addressLine1Value
                } else if (field.getFieldRule()!!.getConditionFieldsSubFieldLinkName() == field.getAddressLine2LabelName()) {
                    lookupLinkName = fieldRecordValue.addressLine2Value
                } else if (field.getFieldRule()!!.getConditionFieldsSubFieldLinkName() == field.getDistrictCityLabelName()) {
                    lookupLinkName = fieldRecordValue.districtCityValue
                } else if (field.getFieldRule()!!.getConditionFieldsSubFieldLinkName() == field.getStateProvinceLabelName()) {
                    lookupLinkName = fieldRecordValue.stateProvinceValue
                } else if (field.getFieldRule()!!.getConditionFieldsSubFieldLinkName() == field.getPostalCodeLabelName()) {
                    lookupLinkName = fieldRecordValue.postalCodeValue
                } else if (field.getFieldRule()!!.getConditionFieldsSubFieldLinkName() == field.getCountryLabelName()) {
                    lookupLinkName = fieldRecordValue.countryValue
                }
                fieldValues = lookupLinkName ?: ""
            } else if (field.getType() === ZCFieldType.AR_FIELD) {
                // The selected model's name is the value compared; no selection compares as empty.
                fieldValues = if (fieldRecordValue.selectedARModel != null) {
                    fieldRecordValue.selectedARModel!!.getName()
                } else {
                    ""
                }


            } else {
                fieldValues = fieldRecordValue.value
            }
            // Multi-choice operators fold over every selected key; with nothing selected, every
            // loop leaves `result` false.
            if (ZCFieldType.isMultiChoiceField(field.getType())) {
                val operator = conditon.operator
                // True only if every selected key equals the value, ignoring case. Selected `[A,
                // B]` tested with `== a` gives false because `B` fails.
                if (operator == 18) {
                    for (fieldSelectedValueIndex in fieldSelectedValues.indices) {
                        val fieldValue = fieldSelectedValues[fieldSelectedValueIndex]
                        result =
                            fieldValue.equals(conditonValue, true)
                        if (!result) {
                            break
                        }
                    }
                } else if (operator == 19) {
                    for (fieldSelectedValueIndex in fieldSelectedValues.indices) {
                        val fieldValue = fieldSelectedValues[fieldSelectedValueIndex]
                        result =
                            !fieldValue.equals(conditonValue, true)
                        if (!result) {
                            break
                        }
                    }
                } else if (operator == 29) {
                    result = fieldSelectedValues.size == 0
                } else if (operator == 30) {
                    result = fieldSelectedValues.size > 0
                } else if (operator == 24) {
                    for (fieldSelectedValuesIndex in fieldSelectedValues.indices) {
                        val fieldValue = fieldSelectedValues[fieldSelectedValuesIndex]
                        result = fieldValue.startsWith(conditonValue, false)
                        if (result) {
                            break
                        }
                    }
                    return result
                } else if (operator == 25) {
                    for (fieldSelectedValueIndex in fieldSelectedValues.indices) {
                        val fieldValue = fieldSelectedValues[fieldSelectedValueIndex]
                        result = fieldValue.endsWith(conditonValue, false)
                        if (result) {
                            break
                        }
                    }
                } else if (operator == 26) {
                    for (fieldSelectedValueIndex in fieldSelectedValues.indices) {
                        val fieldValue = fieldSelectedValues[fieldSelectedValueIndex]
                        result = fieldValue.lowercase(Locale.getDefault()).contains(conditonValue.lowercase(Locale.getDefault()))
                        if (result) {
                            break
                        }
                    }
                    return result
                } else if (operator == 27) {
                    for (fieldSelectedValueIndex in fieldSelectedValues.indices) {
                        val fieldValue = fieldSelectedValues[fieldSelectedValueIndex]
                        result = !fieldValue.lowercase(Locale.getDefault()).contains(conditonValue.lowercase(Locale.getDefault()))
                        if (result) {
                            break
                        }
                    }
                    return result
                }
                return result
            } else if (ZCFieldType.isSingleChoiceField(field.getType()) && conditonValue == "-Select-") {
                conditonValue = ""
            }
            // Text equality ignores case. The prefix, suffix and containment tests lowercase both
            // sides with the default locale.
            when (conditon.operator) {
                18 -> return fieldValues!!.equals(
                    conditonValue,
                    true
                )
                19 -> return !fieldValues!!.equals(
                    conditonValue,
                    true
                )
                29 -> return fieldValues!!.length == 0
                30 -> return fieldValues!!.length != 0
                24 -> return fieldValues!!.lowercase(Locale.getDefault())
                    .startsWith(conditonValue.lowercase(Locale.getDefault()))
                25 -> return fieldValues!!.lowercase(Locale.getDefault())
                    .endsWith(conditonValue.lowercase(Locale.getDefault()))
                26 -> return fieldValues!!.lowercase(Locale.getDefault())
                    .contains(conditonValue.lowercase(Locale.getDefault()))
                27 -> return !fieldValues!!.lowercase(Locale.getDefault())
                    .contains(conditonValue.lowercase(Locale.getDefault()))
                else -> return false
            }
        }
    }

    /**
     * Evaluates the skeleton with a '1' or '0' in every slot. It holds single '&' and '|', so they
     * are doubled and the skeleton is evaluated like a condition string: '&' binds tighter than
     * '|'.
     */
    private fun evaluateExpressionInParseString(): Boolean {
        // Slots whose condition never received a value still hold the `' '` placeholder, which the
        // evaluator skips.
        return evaluateSimplifiedExpression(String(parsedString!!, 0, parsedStringLength).replace("&", "&&").replace("|", "||"))
    }

    /**
     * `!` always maps to 19 and `=` to 18. `<` and `>` become 22 or 23 when followed by `=`,
     * otherwise 20 or 21. `.` maps to 24, 25 or 26 only when followed by the exact lowercase
     * method name and `(`. Any other case returns 0.
     */
    private fun determineWhichConditionOperatorUsingFirstCharacter(character: Char, nextChar: Char, remainingPart: String): Int {
        var operator = 0;
        if(character == '!') {
            operator = 19;
        } else if(character == '=') {
            operator = 18;
        } else if(character == '<') {
            if(nextChar == '=')
            {
                operator = 22;
            }
            else
            {
                operator = 20;
            }
        } else if(character == '>') {
            if(nextChar == '=')
            {
                operator = 23;
            }
            else
            {
                operator = 21;
            }
        } else if(character == '.') {
            // Upper-case first letters pass this check, but the prefix comparison below is
            // case-sensitive.
            if(nextChar == 's' || nextChar == 'S')
            {
                if(remainingPart.length >= 11 && ((remainingPart.substring(0, 11)) == "startsWith(")){
                    operator = 24;
                }
            }
            else if (nextChar == 'e' || nextChar == 'E')
            {
                if(remainingPart.length >= 9 && (remainingPart.substring(0, 9)) == ("endsWith(")){
                    operator = 25;
                }
            }
            else if (nextChar == 'c' || nextChar == 'C')
            {
                if(remainingPart.length >= 9 && (remainingPart.substring(0, 9)) == ("contains(")){
                    operator = 26;
                }
            }
        } else {
            operator = 0;
        }
        return operator
    }

    /**
     * Appends rather than replaces, so a field named in several clauses keeps one condition per
     * clause, each with its own slot.
     */
    private fun updateCondtionDictionaryWithKey(key: String, value: String, operator: Int, index: Int) {
        val condition = ZCRuleCondition(value, operator)
        condition.setIndexInParseString(index)
        var conditions = conditionDictionary[key]
        if (conditions == null) {
            conditions = ArrayList()
        }
        conditions.add(condition)
        conditionDictionary[key] = conditions
    }

    /**
     * `executeOn` 1 accepts form types 1, 2 and 5, 2 accepts type 3, and 3 accepts all four. Any
     * other value returns false.
     */
    fun canExecuteNow(frameworkForm: ZCForm): Boolean {
        if (executeOn == 1) {
            return frameworkForm.getFormType() == 1 || frameworkForm.getFormType() == 2 || frameworkForm.getFormType() == 5
        } else if (executeOn == 2) {
            return frameworkForm.getFormType() == 3
        } else if (executeOn == 3) {
            return frameworkForm.getFormType() == 1 || frameworkForm.getFormType() == 2 ||
                    frameworkForm.getFormType() == 5 || frameworkForm.getFormType() == 3
        }
        return false
    }

    /**
     * Positive when `date2` is later. The millisecond difference is truncated toward zero in the
     * target unit.
     */
    private fun getDateDiff(date1: Date, date2: Date, timeUnit: TimeUnit): Long {
        val diffInMillies: Long = date2.time - date1.time
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS)
    }
}
