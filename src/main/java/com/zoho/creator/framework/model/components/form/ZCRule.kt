/*
 * Holds the conditional tasks attached to one form field or button and applies them: show, hide,
 * enable, disable, subform add and delete visibility, and set value. Criteria are registered
 * through the add methods, which ignore duplicates. evaluateTaskCriterias walks the lists in a
 * fixed order, folds each list into a nullable Boolean and stores it in the matching result field.
 * applyRuleActionsResult then turns the stored results into the target's isHidden, isDisabled,
 * subform flags and record value, while criteria that cover all records act at once through
 * applyAllRecordsRuleTask. Results, valueForSetValueTask and subFieldLinkName stay on the instance
 * between calls, so each evaluation builds on the state the previous one left.
 */
package com.zoho.creator.framework.model.components.form

import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil

class ZCRule {
    /**
     * The JVM getter is renamed because the class also declares
     * getConditionFieldsSubFieldLinkName(), which would otherwise have the same JVM signature. The
     * private setter still lets any ZCRule code write it, and evaluateTaskCriterias does so on a
     * parent field's rule when a condition name has the form parent.child.
     */
    @get:JvmName("conditionFieldsSubFieldLinkNameProp")
    var conditionFieldsSubFieldLinkName: String? = null
        private set
    /**
     * Set to true by evaluateTaskCriterias when more than one set value criterion is satisfied in
     * one pass. When the set value result is false, applyRuleActionsResult reads it to decide
     * whether to clear the target value or to restore the previous one.
     */
    private var isSatisfiedConditionMoreThanOne = false
    /**
     * Stored outcome of the show criteria. It is null until an evaluation produces a result, then
     * true or false. evaluateTaskCriterias overwrites it only with a non-null result, so a pass in
     * which no show criterion can run keeps the earlier value. The other result fields below
     * follow the same rule for their own lists.
     */
    private var showTaskResult: Boolean? = null
    private var hideTaskResult: Boolean? = null
    private var disableTaskResult: Boolean? = null
    private var enableTaskResult: Boolean? = null
    private var setValueTaskResult: Boolean? = null
    private var showSubformAddTaskResult: Boolean? = null
    private var hideSubformAddTaskResult: Boolean? = null
    private var showSubformDeleteTaskResult: Boolean? = null
    private var hideSubformDeleteTaskResult: Boolean? = null
    /**
     * Label of the sub part of a NAME or ADDRESS field that set value tasks target, compared with
     * labels such as firstNameLabelName. It is set from outside through setSubFieldLinkName and
     * overwritten by the all-records set value branch. Both applyAllRecordsRuleTask and
     * applyRuleActionsResult read it, so it must hold the intended label before either runs.
     */
    private var subFieldLinkName: String? = null
    /**
     * Fields this rule acts on; addToTaskFields appends only fields not already present, compared
     * by equality.
     */
    val taskFields: ArrayList<ZCField> = ArrayList()
    val taskButtons: ArrayList<ZCButton> = ArrayList()
    /**
     * Accumulates the fields passed to setConditionFieldObjects or addParentFieldsList, without
     * duplicates and in order of first appearance; the code here never removes an entry.
     */
    val parentFieldsList: ArrayList<ZCField> = ArrayList()
    private var conditionFieldsObjects: List<ZCField> = ArrayList()

    /**
     * Returns the stored list itself, so it is whatever list setConditionFieldObjects last
     * received.
     */
    fun getConditionFieldsObjects(): List<ZCField> {
        return conditionFieldsObjects
    }

    /**
     * Replaces the condition field list but only adds to parentFieldsList, so a field left out of
     * a later call stays in parentFieldsList. The passed list is kept as given, not copied.
     */
    fun setConditionFieldObjects(conditionFieldsObject: List<ZCField>) {
        conditionFieldsObjects = conditionFieldsObject
        addParentFieldsList(conditionFieldsObject)
    }

    /**
     * One list of TaskCriteria per action. Each add method below appends a criterion only when an
     * equal one is not already in its list. evaluateTaskCriterias reads the lists in insertion
     * order, which matters because an all-records criterion stops every list except the set value
     * one.
     */
    val showTaskCriteriaList: ArrayList<TaskCriteria> = ArrayList()
    val hideTaskCriteriaList: ArrayList<TaskCriteria> = ArrayList()
    val disableTaskCriteriaList: ArrayList<TaskCriteria> = ArrayList()
    val enableTaskCriteriaList: ArrayList<TaskCriteria> = ArrayList()
    val setValueCriteriaList: ArrayList<TaskCriteria> = ArrayList()
    private val successMessageTaskList: ArrayList<TaskCriteria> = ArrayList()
    private val openUrlTaskList: ArrayList<TaskCriteria> = ArrayList()
    val hideSubformAddTaskCriteriaList: ArrayList<TaskCriteria> = ArrayList()
    val showSubformAddTaskCriteriaList: ArrayList<TaskCriteria> = ArrayList()
    val showSubformDeleteTaskCriteriaList: ArrayList<TaskCriteria> = ArrayList()
    val hideSubformDeleteTaskCriteriaList: ArrayList<TaskCriteria> = ArrayList()
    /**
     * Value chosen for the set value task by the last evaluation. It is set when exactly one set
     * value criterion was satisfied, emptied when more than one was, and left unchanged when none
     * was. applyRuleActionsResult writes it into the field's record value.
     */
    private var valueForSetValueTask: String = ""

    fun setSubFieldLinkName(subFieldLinkName: String?) {
        this.subFieldLinkName = subFieldLinkName
    }

    /**
     * The result setters let outside code preset a stored result; evaluateTaskCriterias overwrites
     * it later only when its own result for that action is non-null.
     */
    fun setShowTaskResult(showTaskResult: Boolean) {
        this.showTaskResult = showTaskResult
    }

    fun setHideTaskResult(hideTaskResult: Boolean) {
        this.hideTaskResult = hideTaskResult
    }

    fun setEnableTaskResult(enableTaskResult: Boolean) {
        this.enableTaskResult = enableTaskResult
    }

    fun setDisableTaskResult(disableTaskResult: Boolean) {
        this.disableTaskResult = disableTaskResult
    }

    fun setSetValueTaskResult(setValueTaskResult: Boolean) {
        this.setValueTaskResult = setValueTaskResult
    }

    /**
     * Appends each field that is not already present, checking with contains, so the order of
     * first appearance is kept and each insert scans the whole list.
     */
    fun addToTaskFields(fields: List<ZCField>) {
        val fieldsSize = fields.size
        for (fieldIndex in 0 until fieldsSize) {
            val field = fields[fieldIndex]
            if(!taskFields.contains(field)) {
                taskFields.add(field)
            }
        }
    }

    fun addShowTaskCriteria(criteria: TaskCriteria) {
        if(!showTaskCriteriaList.contains(criteria)) {
            showTaskCriteriaList.add(criteria)
        }
    }

    fun addHideTaskCriteria(criteria: TaskCriteria) {
        if(!hideTaskCriteriaList.contains(criteria)){
            hideTaskCriteriaList.add(criteria)
        }
    }

    fun addDisableTaskCriteria(criteria: TaskCriteria) {
        if(!disableTaskCriteriaList.contains(criteria)){
            disableTaskCriteriaList.add(criteria)
        }
    }

    fun addenableTaskCriteria(criteria: TaskCriteria) {
        if(!enableTaskCriteriaList.contains(criteria)){
            enableTaskCriteriaList.add(criteria)
        }
    }

    fun addSetValueCriteria(criteria: TaskCriteria) {
        if(!setValueCriteriaList.contains(criteria)){
            setValueCriteriaList.add(criteria)
        }
    }

    fun addSuccessMessageTaskList(criteria: TaskCriteria) {
        if(!successMessageTaskList.contains(criteria)){
            successMessageTaskList.add(criteria)
        }
    }

    fun addOpenUrlTaskList(criteria: TaskCriteria) {
        if(!openUrlTaskList.contains(criteria)){
            openUrlTaskList.add(criteria)
        }
    }

    fun addShowSUbformAddTaskList(criteria: TaskCriteria) {
        if(!showSubformAddTaskCriteriaList.contains(criteria)){
            showSubformAddTaskCriteriaList.add(criteria)
        }
    }

    fun addHideSUbformAddTaskList(criteria: TaskCriteria) {
        if(!hideSubformAddTaskCriteriaList.contains(criteria)){
            hideSubformAddTaskCriteriaList.add(criteria)
        }
    }

    fun addShowSUbformDeleteTaskList(criteria: TaskCriteria) {
        if(!showSubformDeleteTaskCriteriaList.contains(criteria)){
            showSubformDeleteTaskCriteriaList.add(criteria)
        }
    }

    fun addHideSUbformDeleteTaskList(criteria: TaskCriteria) {
        if(!hideSubformDeleteTaskCriteriaList.contains(criteria)) {
            hideSubformDeleteTaskCriteriaList.add(criteria)
        }
    }

    /**
     * Public, so callers can add parent fields directly; setConditionFieldObjects also routes its
     * list through here.
     */
    fun addParentFieldsList(fields:List<ZCField>) {
        val fieldsSize = fields.size
        for (fieldIndex in 0 until fieldsSize) {
            val field = fields[fieldIndex]
            if(!parentFieldsList.contains(field)){
                parentFieldsList.add(field)
            }
        }
    }

    fun addToTaskButtons(buttons: List<ZCButton>) {
        val buttonsSize = buttons.size
        for (buttonIndex in 0 until buttonsSize) {
            val button  = buttons[buttonIndex]
            if(!taskButtons.contains(button)) {
                taskButtons.add(button)
            }
        }
    }

    /**
     * Returns taskButtons itself, exposed as a read-only List view rather than a copy.
     */
    fun getTaskButtonList(): List<ZCButton> {
        return taskButtons
    }

    /**
     * Runs the rule of every task button of this rule, not this rule's own criteria, passing
     * isButton true so that each button rule writes to its own button. A null buttonRule throws
     * NullPointerException out of this method, because only evaluateTaskCriterias catches
     * exceptions.
     */
    fun executeRulesForStatelessFormButton(baseForm:ZCForm) {
        val taskbuttons = getTaskButtonList()
        val buttonsSize = taskbuttons.size
        for (buttonIndex in 0 until buttonsSize) {
            val button  = taskbuttons[buttonIndex]
            val buttonRule = button.buttonRule!!
            buttonRule.evaluateTaskCriterias(baseForm, true, null, button)
        }
    }

    /**
     * Evaluates the lists in this order: show, hide, enable, disable, subform add show and hide,
     * subform delete show and hide, then set value, and finally applies the stored results. With
     * isButton true the target is button; otherwise it is field. Any exception, such as a missing
     * condition field or record value hit by !!, is printed and ends the pass. The results stored
     * up to that point remain, and applyRuleActionsResult does not run.
     */
    internal fun evaluateTaskCriterias(baseForm:ZCForm,  isButton: Boolean, field: ZCField?, button:ZCButton?) {
        // These locals alias the member lists and are not copies.
        val showTaskCriterias = showTaskCriteriaList
        val hideTaskCriterias = hideTaskCriteriaList
        val enableTaskCriterias = enableTaskCriteriaList
        val disableTaskCriterias = disableTaskCriteriaList
        val setValueTaskCriterias = setValueCriteriaList
        val hideSubformAddTaskCriterias = hideSubformAddTaskCriteriaList
        val showSubformAddTaskCriterias = showSubformAddTaskCriteriaList
        val showSubformDeleteTaskCriterias = showSubformDeleteTaskCriteriaList
        val hideSubformDeleteTaskCriterias = hideSubformDeleteTaskCriteriaList
        try {
            // Tri-state fold of the show list. It stays null while no criterion can run, becomes
            // false once one can, becomes true when a criterion's last condition is true, and
            // returns to null when that condition gives null. A later runnable criterion turns
            // null back into false before testing. Example: criteria giving true, then null, then
            // false leave the fold at true, null and false in turn, so the final value is false.
            var showCriteriaResult: Boolean? = null
            val showTaskCriteriaSize = showTaskCriterias.size
            for (taskIndex in 0 until showTaskCriteriaSize) {
                val taskCriteria = showTaskCriterias[taskIndex]
                // canExecuteNow on TaskCriteria decides whether the criterion takes part in this
                // pass. One that cannot run leaves the fold untouched, so a list in which none run
                // stays null.
                if (taskCriteria.canExecuteNow(baseForm)) {
                    if (showCriteriaResult == null) {
                        showCriteriaResult = false
                    }
                    // An all-records criterion acts right away through applyAllRecordsRuleTask
                    // with code 4, passing the button or the field according to isButton. It
                    // counts as true and breaks the loop, so later show criteria are not
                    // evaluated.
                    if (taskCriteria.isAllRecordTask) {
                        if(isButton) {
                            applyAllRecordsRuleTask(baseForm,null, 4,null, isButton,button)
                        }else{
                            applyAllRecordsRuleTask(baseForm,field, 4,null, isButton,null)
                        }
                        showCriteriaResult = true
                        break
                    } else {
                        var tempShowCriteriaResult: Boolean? = false
                        // Every condition is evaluated, but each assignment overwrites the
                        // previous one, so only the last condition's result decides this
                        // criterion. With no condition names the value stays false.
                        for (conditionFieldLinkName in taskCriteria.conditonFieldLinkName) {
                            var parentChildRuleList:Array<String>? = null
                            // "parent.child" link names also tell the parent field which sub field is the condition
                            if(conditionFieldLinkName.contains(".")) {
                                // Splitting "order.item" gives order and item, and dropLastWhile
                                // removes trailing empty parts, so "order.item." also gives two
                                // parts. A name with nothing after the dot, such as "order.",
                                // leaves one part, and reading index 1 throws, which the outer
                                // catch turns into the end of the pass.
                                parentChildRuleList = conditionFieldLinkName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val parentFormField = baseForm.getField(parentChildRuleList[0])
                                // The child part is stored on the parent field's rule before the
                                // condition is evaluated. A missing parent field or parent rule
                                // throws here.
                                parentFormField!!.fieldRule!!.conditionFieldsSubFieldLinkName = parentChildRuleList[1]
                            }
                            // The condition field is looked up by the full name, dotted or not,
                            // and must exist with a record value; otherwise !! throws and the
                            // outer catch ends the pass.
                            val conditionFieldObject = baseForm.getField(conditionFieldLinkName)
                            tempShowCriteriaResult = taskCriteria.executeRule(conditionFieldObject!!.recordValue!!,null)
                        }
                        // A null from the last condition makes the list result null, true raises
                        // it to true, and false leaves it as it was.
                        if(tempShowCriteriaResult == null) {
                            showCriteriaResult = null
                        }else if(tempShowCriteriaResult) {
                            showCriteriaResult = tempShowCriteriaResult
                        }

                    }
                }
            }
            // Only a non-null result is stored, so a pass in which no show criterion could run
            // keeps showTaskResult from an earlier pass.
            if(showCriteriaResult != null) {
                showTaskResult = showCriteriaResult
            }

            // The hide list is folded exactly like the show list; its all-records criterion uses
            // code 1.
            var hideTaskCriteriaResult: Boolean? = null
            val hideCriteriaSize = hideTaskCriterias.size
            for (taskIndex in 0 until hideCriteriaSize) {
                val taskCriteria = hideTaskCriterias[taskIndex]
                if (taskCriteria.canExecuteNow(baseForm)) {
                    var tempHideTaskCriteriaResult: Boolean? = false
                    if (hideTaskCriteriaResult == null) {
                        hideTaskCriteriaResult = false
                    }
                    if (taskCriteria.isAllRecordTask) {
                        if(isButton) {
                            applyAllRecordsRuleTask(baseForm,null, 1, null, isButton,button)
                        }else{
                            applyAllRecordsRuleTask(baseForm,field, 1, null, isButton, null)
                        }
                        hideTaskCriteriaResult = true
                        break
                    } else {
                        for (conditionFieldLinkName in taskCriteria.conditonFieldLinkName) {
                            var parentChildRuleList:Array<String>? = null
                            if(conditionFieldLinkName.contains(".")) {
                                parentChildRuleList = conditionFieldLinkName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val parentFormField = baseForm.getField(parentChildRuleList[0])
                                parentFormField!!.fieldRule!!.conditionFieldsSubFieldLinkName = parentChildRuleList[1]
                            }
                            val conditionFieldObject = baseForm.getField(conditionFieldLinkName)
                            tempHideTaskCriteriaResult = taskCriteria.executeRule(conditionFieldObject!!.recordValue!!,null)
                        }
                        if(tempHideTaskCriteriaResult == null) {
                            hideTaskCriteriaResult = null
                        }else if(tempHideTaskCriteriaResult) {
                            hideTaskCriteriaResult = tempHideTaskCriteriaResult
                        }
                    }
                }
            }
            if(hideTaskCriteriaResult != null) {
                hideTaskResult = hideTaskCriteriaResult
            }

            // The enable list is folded the same way; its all-records criterion uses code 3.
            var enableTaskCriteriaResult: Boolean? = null
            val enableCriteriaSize = enableTaskCriterias.size
            for (taskIndex in 0 until enableCriteriaSize) {
                val taskCriteria = enableTaskCriterias[taskIndex]
                if (taskCriteria.canExecuteNow(baseForm)) {
                    var tempEnableTaskCriteriaResult: Boolean? = false
                    if (enableTaskCriteriaResult == null) {
                        enableTaskCriteriaResult = false
                    }
                    if (taskCriteria.isAllRecordTask) {
                        if (isButton) {
                            applyAllRecordsRuleTask(baseForm,null, 3, null, isButton,button)
                        } else {
                            applyAllRecordsRuleTask(baseForm,field, 3, null, isButton, null)
                        }
                        enableTaskCriteriaResult = true
                        break
                    } else {
                        for (conditionFieldLinkName in taskCriteria.conditonFieldLinkName) {
                            var parentChildRuleList:Array<String>? = null
                            if(conditionFieldLinkName.contains(".")) {
                                parentChildRuleList = conditionFieldLinkName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val parentFormField = baseForm.getField(parentChildRuleList[0])
                                parentFormField!!.fieldRule!!.conditionFieldsSubFieldLinkName = parentChildRuleList[1]
                            }
                            val conditionFieldObject = baseForm.getField(conditionFieldLinkName)
                            tempEnableTaskCriteriaResult = taskCriteria.executeRule(conditionFieldObject!!.recordValue!!,null)
                        }
                        if(tempEnableTaskCriteriaResult == null) {
                            enableTaskCriteriaResult = null
                        }else if(tempEnableTaskCriteriaResult) {
                            enableTaskCriteriaResult = tempEnableTaskCriteriaResult
                        }
                    }
                }
            }
            if(enableTaskCriteriaResult != null) {
                enableTaskResult = enableTaskCriteriaResult
            }

            // The disable list is folded the same way; its all-records criterion uses code 2.
            var disableTaskCriteriaResult: Boolean? = null
            val disableCriteriaSize = disableTaskCriterias.size
            for (taskIndex in 0 until disableCriteriaSize) {
                val taskCriteria = disableTaskCriterias[taskIndex]
                if (taskCriteria.canExecuteNow(baseForm)) {
                    var tempDisableTaskCriteriaResult: Boolean? = false
                    if (disableTaskCriteriaResult == null) {
                        disableTaskCriteriaResult = false
                    }
                    if (taskCriteria.isAllRecordTask) {
                        if(isButton) {
                            applyAllRecordsRuleTask(baseForm,null, 2, null, isButton,button)
                        }else{
                            applyAllRecordsRuleTask(baseForm,field, 2, null, isButton,null)
                        }
                        disableTaskCriteriaResult = true
                        break
                    } else {
                        for (conditionFieldLinkName in taskCriteria.conditonFieldLinkName) {
                            var parentChildRuleList:Array<String>? = null
                            if(conditionFieldLinkName.contains(".")) {
                                parentChildRuleList = conditionFieldLinkName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val parentFormField = baseForm.getField(parentChildRuleList[0])
                                parentFormField!!.fieldRule!!.conditionFieldsSubFieldLinkName = parentChildRuleList[1]
                            }
                            val conditionFieldObject = baseForm.getField(conditionFieldLinkName)
                            tempDisableTaskCriteriaResult = taskCriteria.executeRule(conditionFieldObject!!.recordValue!!,null)
                        }
                        if(tempDisableTaskCriteriaResult == null) {
                            disableTaskCriteriaResult = null
                        }else if(tempDisableTaskCriteriaResult) {
                            disableTaskCriteriaResult = tempDisableTaskCriteriaResult
                        }
                    }
                }
            }
            if(disableTaskCriteriaResult !=null) {
                disableTaskResult = disableTaskCriteriaResult
            }

            // The subform add show list is folded the same way with code 10. Its all-records
            // branch always passes field and no button, whatever isButton says.
            var showSubformAddTaskCriteriaResult: Boolean? = null
            val showSubformAddTaskSize = showSubformAddTaskCriterias.size
            for (taskIndex in 0 until showSubformAddTaskSize) {
                val taskCriteria = showSubformAddTaskCriterias[taskIndex]
                if (taskCriteria.canExecuteNow(baseForm)) {
                    var tampShowSubformAddTaskResult: Boolean? = false
                    if (showSubformAddTaskCriteriaResult == null) {
                        showSubformAddTaskCriteriaResult = false
                    }
                    if (taskCriteria.isAllRecordTask) {
                        applyAllRecordsRuleTask(baseForm,field, 10, null, isButton,null)
                        showSubformAddTaskCriteriaResult = true
                        break
                    } else {
                        for (conditionFieldLinkName in taskCriteria.conditonFieldLinkName) {
                            var parentChildRuleList:Array<String>? = null
                            if(conditionFieldLinkName.contains(".")) {
                                parentChildRuleList = conditionFieldLinkName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val parentFormField = baseForm.getField(parentChildRuleList[0])
                                parentFormField!!.fieldRule!!.conditionFieldsSubFieldLinkName = parentChildRuleList[1]
                            }
                            val conditionFieldObject = baseForm.getField(conditionFieldLinkName)
                            tampShowSubformAddTaskResult = taskCriteria.executeRule(conditionFieldObject!!.recordValue!!,null)

                        }
                        if(tampShowSubformAddTaskResult == null) {
                            showSubformAddTaskCriteriaResult = null
                        }else if(tampShowSubformAddTaskResult){
                            showSubformAddTaskCriteriaResult = tampShowSubformAddTaskResult
                        }
                    }
                }
            }
            if(showSubformAddTaskCriteriaResult!=null) {
                showSubformAddTaskResult = showSubformAddTaskCriteriaResult
            }

            // The subform add hide list is folded the same way with code 9, again passing field
            // only.
            var hideSubformAddTaskCriteriaResult: Boolean? = null
            val hideSubformAddTaskSize = hideSubformAddTaskCriterias.size
            for (taskIndex in 0 until hideSubformAddTaskSize) {
                val taskCriteria = hideSubformAddTaskCriterias[taskIndex]
                if(taskCriteria.canExecuteNow(baseForm)) {
                    var tempHideSubformAddTaskResult: Boolean? = false
                    if (hideSubformAddTaskCriteriaResult == null) {
                        hideSubformAddTaskCriteriaResult = false
                    }
                    if (taskCriteria.isAllRecordTask) {
                        applyAllRecordsRuleTask(baseForm,field, 9, null, isButton,null)
                        hideSubformAddTaskCriteriaResult = true
                        break
                    } else {
                        for (conditionFieldLinkName in taskCriteria.conditonFieldLinkName) {
                            var parentChildRuleList:Array<String>? = null
                            if(conditionFieldLinkName.contains(".")) {
                                parentChildRuleList = conditionFieldLinkName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val parentFormField = baseForm.getField(parentChildRuleList[0])
                                parentFormField!!.fieldRule!!.conditionFieldsSubFieldLinkName = parentChildRuleList[1]
                            }
                            val conditionFieldObject = baseForm.getField(conditionFieldLinkName)
                            tempHideSubformAddTaskResult = taskCriteria.executeRule(conditionFieldObject!!.recordValue!!,null)
                        }
                        if(tempHideSubformAddTaskResult==null){
                            hideSubformAddTaskCriteriaResult = null
                        }else if(tempHideSubformAddTaskResult) {
                            hideSubformAddTaskCriteriaResult = tempHideSubformAddTaskResult
                        }

                    }
                }
            }
            if(hideSubformAddTaskCriteriaResult!=null) {
                hideSubformAddTaskResult = hideSubformAddTaskCriteriaResult
            }

            // The subform delete show list is folded the same way with code 12, passing field
            // only.
            var showSubformDeleteTaskCriteriaResult: Boolean? = null
            val showSubformDeleteTaskSize = showSubformDeleteTaskCriterias.size
            for (taskIndex in 0 until showSubformDeleteTaskSize) {
                val taskCriteria = showSubformDeleteTaskCriterias[taskIndex]
                if(taskCriteria.canExecuteNow(baseForm)) {
                    var tempShowSubformDeleteTaskCriteriaResult: Boolean? = false
                    if(showSubformDeleteTaskCriteriaResult == null) {
                        showSubformDeleteTaskCriteriaResult = false
                    }
                    if(taskCriteria.isAllRecordTask){
                        applyAllRecordsRuleTask(baseForm,field, 12,null, isButton,null)
                        showSubformDeleteTaskCriteriaResult = true
                        break
                    }else{
                        for(conditionFieldLinkName in taskCriteria.conditonFieldLinkName) {
                            var parentChildRuleList:Array<String>? = null
                            if(conditionFieldLinkName.contains(".")) {
                                parentChildRuleList = conditionFieldLinkName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val parentFormField = baseForm.getField(parentChildRuleList[0])
                                parentFormField!!.fieldRule!!.conditionFieldsSubFieldLinkName = parentChildRuleList[1]
                            }
                            val conditionFieldObject = baseForm.getField(conditionFieldLinkName)
                            tempShowSubformDeleteTaskCriteriaResult = taskCriteria.executeRule(conditionFieldObject!!.recordValue!!,null)

                        }
                        if(tempShowSubformDeleteTaskCriteriaResult ==null){
                            showSubformDeleteTaskCriteriaResult = null
                        }else if(tempShowSubformDeleteTaskCriteriaResult) {
                            showSubformDeleteTaskCriteriaResult = tempShowSubformDeleteTaskCriteriaResult
                        }
                    }
                }
            }
            if(showSubformDeleteTaskCriteriaResult!=null) {
                showSubformDeleteTaskResult = showSubformDeleteTaskCriteriaResult
            }

            // The subform delete hide list is folded the same way with code 11, passing field
            // only.
            var hideSubformDeleteTaskCriteriaResult: Boolean? = null
            val hideSubformDeleteTaskSize = hideSubformDeleteTaskCriterias.size
            for (taskIndex in 0 until hideSubformDeleteTaskSize) {
                val taskCriteria = hideSubformDeleteTaskCriterias[taskIndex]
                if(taskCriteria.canExecuteNow(baseForm)) {
                    var tempHideSubformDeleteTaskCriteriaResult: Boolean? = false
                    if(hideSubformDeleteTaskCriteriaResult == null) {
                        hideSubformDeleteTaskCriteriaResult = false
                    }
                    if(taskCriteria.isAllRecordTask){
                        applyAllRecordsRuleTask(baseForm,field, 11,null, isButton,null)
                        hideSubformDeleteTaskCriteriaResult = true
                        break
                    }else{
                        for(conditionFieldLinkName in taskCriteria.conditonFieldLinkName) {
                            var parentChildRuleList:Array<String>? = null
                            if(conditionFieldLinkName.contains(".")) {
                                parentChildRuleList = conditionFieldLinkName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val parentFormField = baseForm.getField(parentChildRuleList[0])
                                parentFormField!!.fieldRule!!.conditionFieldsSubFieldLinkName = parentChildRuleList[1]
                            }
                            val conditionFieldObject = baseForm.getField(conditionFieldLinkName)
                            tempHideSubformDeleteTaskCriteriaResult = taskCriteria.executeRule(conditionFieldObject!!.recordValue!! ,null)
                        }
                        if(tempHideSubformDeleteTaskCriteriaResult==null){
                            hideSubformDeleteTaskCriteriaResult = null
                        }else if(tempHideSubformDeleteTaskCriteriaResult) {
                            hideSubformDeleteTaskCriteriaResult = tempHideSubformDeleteTaskCriteriaResult
                        }
                    }
                }
            }
            if(hideSubformDeleteTaskCriteriaResult!=null) {
                hideSubformDeleteTaskResult = hideSubformDeleteTaskCriteriaResult
            }

            // The set value list differs from the others. It counts satisfied criteria instead of
            // stopping at an all-records one, and setValueString keeps the value picked by the
            // last satisfied criterion.
            var setValueTaskCriteriaResult: Boolean? = null
            val setValueTaskSize = setValueTaskCriterias.size
            var setValueString: String = ""
            var satisfiedConditionsCount = 0
            for (taskIndex in 0 until setValueTaskSize) {
                val taskCriteria = setValueTaskCriterias[taskIndex]
                if (taskCriteria.canExecuteNow(baseForm)) {
                    var tempSetValueTaskCriteriaResult: Boolean? = false
                    if (setValueTaskCriteriaResult == null){
                        setValueTaskCriteriaResult = false
                    }
                    // Maps a field name or a sub part label to the value to set. Lookups use !!,
                    // so a key that is missing where one is read directly throws.
                    val setValueHashMap = taskCriteria.setValuesHashMap
                    if (taskCriteria.isAllRecordTask) {
                        // The all-records branch needs field, because it reads its type. For NAME
                        // and ADDRESS it sets a value once for each enabled sub part that has a
                        // key in the map. It writes subFieldLinkName before each call because
                        // applyAllRecordsRuleTask reads it to pick the sub part, so afterwards
                        // subFieldLinkName and setValueString hold the last sub part applied.
                        if(field!!.type == ZCFieldType.NAME) {
                            // Only the prefix step empties setValueString when it does not apply,
                            // and later sub parts can still replace that. Example: with prefix off
                            // and first and last name on, both with keys, setValueString ends
                            // holding the last name value.
                            if(field.isPrefix && setValueHashMap.containsKey(field.prefixLabelName)) {
                                subFieldLinkName = field.prefixLabelName
                                setValueString = setValueHashMap[field.prefixLabelName!!]!!
                                applyAllRecordsRuleTask(baseForm, field, 14, setValueString, isButton, null)
                            } else {
                                setValueString = ""
                            }
                            if(field.isFirstName){
                                if(setValueHashMap.containsKey(field.firstNameLabelName)){
                                    subFieldLinkName = field.firstNameLabelName
                                    setValueString = setValueHashMap[field.firstNameLabelName!!]!!
                                    applyAllRecordsRuleTask(baseForm, field, 14, setValueString, isButton, null)
                                }
                            }
                            if(field.isLastName){
                                if(setValueHashMap.containsKey(field.lastNameLabelName)){
                                    subFieldLinkName = field.lastNameLabelName
                                    setValueString = setValueHashMap[field.lastNameLabelName!!]!!
                                    applyAllRecordsRuleTask(baseForm, field, 14, setValueString, isButton, null)
                                }
                            }
                            if(field.isSuffix){
                                if(setValueHashMap.containsKey(field.suffixLabelName)){
                                    subFieldLinkName = field.suffixLabelName
                                    setValueString = setValueHashMap[field.suffixLabelName!!]!!
                                    applyAllRecordsRuleTask(baseForm, field, 14, setValueString, isButton, null)
                                }
                            }
                        }else if(field.type == ZCFieldType.ADDRESS){
                            if(field.isAddressLine1 && setValueHashMap.containsKey(field.addressLine1LabelName)){
                                subFieldLinkName = field.addressLine1LabelName
                                setValueString = setValueHashMap[field.addressLine1LabelName!!]!!
                                applyAllRecordsRuleTask(baseForm, field, 14, setValueString, isButton, null)
                            } else {
                                setValueString = ""
                            }
                            if(field.isAddressLine2){
                                if(setValueHashMap.containsKey(field.addressLine2LabelName)){
                                    subFieldLinkName = field.addressLine2LabelName
                                    setValueString = setValueHashMap[field.addressLine2LabelName!!]!!
                                    applyAllRecordsRuleTask(baseForm, field, 14, setValueString, isButton, null)
                                }
                            }
                            if(field.isDistrictCity){
                                if(setValueHashMap.containsKey(field.districtCityLabelName)){
                                    subFieldLinkName = field.districtCityLabelName
                                    setValueString = setValueHashMap[field.districtCityLabelName!!]!!
                                    applyAllRecordsRuleTask(baseForm, field, 14, setValueString, isButton, null)

                                }
                            }
                            if(field.isStateProvince){
                                if(setValueHashMap.containsKey(field.stateProvinceLabelName)){
                                    subFieldLinkName = field.stateProvinceLabelName
                                    setValueString = setValueHashMap[field.stateProvinceLabelName!!]!!
                                    applyAllRecordsRuleTask(baseForm, field, 14, setValueString, isButton, null)
                                }
                            }
                            if(field.isPostalCode){
                                if(setValueHashMap.containsKey(field.postalCodeLabelName)){
                                    subFieldLinkName = field.postalCodeLabelName
                                    setValueString = setValueHashMap[field.postalCodeLabelName!!]!!
                                    applyAllRecordsRuleTask(baseForm, field, 14, setValueString, isButton, null)
                                }
                            }
                            if(field.isCountry){
                                if(setValueHashMap.containsKey(field.countryLabelName)){
                                    subFieldLinkName = field.countryLabelName
                                    setValueString = setValueHashMap[field.countryLabelName!!]!!
                                    applyAllRecordsRuleTask(baseForm, field, 14, setValueString, isButton, null)
                                }
                            }
                            // With geo coordinates enabled, the display value goes through
                            // getCoordinates, and a non-empty result is split on ", " into
                            // latitude, then longitude. Example: "12.5, 77.6" gives latitude 12.5
                            // and longitude 77.6. An empty result clears both, and a result
                            // without ", " leaves one part, so index 1 throws.
                            if(field.isCaptureGeoCoordinates) {
                                val coOrdinatesStr = ZOHOCreatorFormUtil.getCoordinates(field.recordValue!!.displayValue!!)
                                if(coOrdinatesStr.isNotEmpty()){
                                    val coOrdinates = coOrdinatesStr.split(", ").dropLastWhile { it.isEmpty() }.toTypedArray()
                                    field.recordValue!!.latitude = coOrdinates[0]
                                    field.recordValue!!.longitude = coOrdinates[1]
                                }else{
                                    field.recordValue!!.latitude = ""
                                    field.recordValue!!.longitude = ""
                                }
                            }
                        }else {
                            // Other field types take the value stored under the field's own name.
                            setValueString = setValueHashMap[field.fieldName]!!
                            applyAllRecordsRuleTask(baseForm, field, 14, setValueString, isButton, null)
                        }
                        // Each all-records criterion counts once and sets the result to true
                        // without breaking, so two of them make the count 2, and the check after
                        // the loop then turns the result into a reset.
                        satisfiedConditionsCount++
                        setValueTaskCriteriaResult = true
                    } else {
                        for (conditionFieldLinkName in taskCriteria.conditonFieldLinkName) {
                            var parentChildRuleList:Array<String>? = null
                            if(conditionFieldLinkName.contains(".")) {
                                parentChildRuleList = conditionFieldLinkName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val parentFormField = baseForm.getField(parentChildRuleList[0])
                                parentFormField!!.fieldRule!!.conditionFieldsSubFieldLinkName = parentChildRuleList[1]
                            }
                            val conditionFieldObject = baseForm.getField(conditionFieldLinkName)
                            tempSetValueTaskCriteriaResult = taskCriteria.executeRule(conditionFieldObject!!.recordValue!!,null)
                        }
                        // A criterion whose last condition is false or null is skipped. It does
                        // not touch the count or the result, apart from the earlier step that
                        // turns null into false.
                        if(tempSetValueTaskCriteriaResult == null || !tempSetValueTaskCriteriaResult){
                            continue
                        }
                        ++satisfiedConditionsCount
                        // Plain fields take their value from the field's own name, while NAME and
                        // ADDRESS fields take it from the current subFieldLinkName. When the map
                        // has no entry for that label, the criterion is undone: the count goes
                        // back down and the result becomes false.
                        if(field!!.type != ZCFieldType.ADDRESS && field.type != ZCFieldType.NAME) {
                            setValueString = setValueHashMap[field.fieldName]!!
                            setValueTaskCriteriaResult = tempSetValueTaskCriteriaResult
                        }else if(setValueHashMap.containsKey(subFieldLinkName)) {
                            setValueString = setValueHashMap[subFieldLinkName]!!
                            setValueTaskCriteriaResult = tempSetValueTaskCriteriaResult
                        }else {
                            setValueTaskCriteriaResult = false
                            --satisfiedConditionsCount
                        }
                    }
                }
            }
            // Raising the flag and emptying the value lets applyRuleActionsResult clear the target
            // rather than restore it. Exactly one satisfied criterion passes its value to
            // valueForSetValueTask, and zero leaves that value unchanged. Example: counts of 2, 1
            // and 0 give a forced false, the last picked value, and the earlier value
            // respectively.
            if(satisfiedConditionsCount>1) {
                // If more than one condition is satisfied, the set value task resets the field.
                setValueTaskCriteriaResult = false
                isSatisfiedConditionMoreThanOne = true
                valueForSetValueTask = ""
            }else if(satisfiedConditionsCount==1) {
                valueForSetValueTask = setValueString
            }
            if(setValueTaskCriteriaResult!=null) {
                setValueTaskResult = setValueTaskCriteriaResult
            }
            // The actions are applied only after every list has stored its result, to the button
            // or the field according to isButton.
            if(isButton) {
                applyRuleActionsResult(baseForm,null,isButton,button)
            } else {
                applyRuleActionsResult(baseForm,field,isButton,null)
            }
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns the stored results into state on the target. It reads the member fields rather than
     * the locals of this pass, so actions this pass did not change are applied again from earlier
     * results. The subform and set value steps always use field, whatever isButton says.
     */
    private fun applyRuleActionsResult(form:ZCForm, field: ZCField?, isButton: Boolean, button: ZCButton?) {
        // The members are copied into locals so that Kotlin can smart-cast the nullable Booleans
        // after the null checks.
        val showTaskResult = showTaskResult
        val hideTaskResult = hideTaskResult
        val enableTaskResult = enableTaskResult
        val disableTaskResult = disableTaskResult
        val setValueTaskResult = setValueTaskResult
        val showSubformAddTaskResult = showSubformAddTaskResult
        val hideSubformAddTaskResult = hideSubformAddTaskResult
        val showSubformDeleteTaskResult = showSubformDeleteTaskResult
        val hideSubformDeleteTaskResult = hideSubformDeleteTaskResult
        // The target is flagged for rebuild on every call, whether or not any flag changes.
        if(isButton){
            button!!.isReBuildRequired = true
        }else{
            field!!.isRebuildRequired = true
        }
        // When show and hide both have results, equal values leave the target visible. Differing
        // values hide it exactly when hide is true, since the show block and the hide block then
        // agree. Example: show false with hide true hides it, and show true with hide false shows
        // it. With one result, hidden is the inverse of show or the value of hide; with neither,
        // isHidden is left as it was.
        if(showTaskResult!=null && hideTaskResult != null){
            if((showTaskResult && hideTaskResult) || (!showTaskResult && !hideTaskResult)){
                if(isButton){
                    button!!.isHidden = false
                }else{
                    field!!.isHidden =false
                }
            }else{
                if(showTaskResult){
                    if(isButton){
                        button!!.isHidden = false
                    }else{
                        field!!.isHidden =false
                    }
                }else{
                    if(isButton){
                        button!!.isHidden = true
                    }else{
                        field!!.isHidden =true
                    }
                }
                if(hideTaskResult){
                    if(isButton){
                        button!!.isHidden = true
                    }else{
                        field!!.isHidden =true
                    }
                }else{
                    if(isButton){
                        button!!.isHidden = false
                    }else{
                        field!!.isHidden =false
                    }
                }
            }
        }else if(showTaskResult != null){
            if(showTaskResult){
                if(isButton){
                    button!!.isHidden = false
                }else{
                    field!!.isHidden =false
                }
            }else{
                if(isButton){
                    button!!.isHidden = true
                }else{
                    field!!.isHidden =true
                }
            }
        }else if(hideTaskResult != null){
            if(hideTaskResult){
                if(isButton){
                    button!!.isHidden = true
                }else{
                    field!!.isHidden =true
                }
            }else{
                if(isButton){
                    button!!.isHidden = false
                }else{
                    field!!.isHidden =false
                }
            }
        }

        // Enable and disable combine the same way. Equal results leave the target enabled,
        // differing ones disable it exactly when disable is true, a single result decides alone,
        // and no result leaves isDisabled unchanged.
        if(enableTaskResult!=null && disableTaskResult != null){
            if((enableTaskResult && disableTaskResult) || (!enableTaskResult && !disableTaskResult)){
                if(isButton){
                    button!!.isDisabled =false
                }else{
                    field!!.isDisabled =false
                }
            }else{
                if(enableTaskResult){
                    if(isButton){
                        button!!.isDisabled =false
                    }else{
                        field!!.isDisabled =false
                    }
                }else{
                    if(isButton){
                        button!!.isDisabled =true
                    }else{
                        field!!.isDisabled =true
                    }
                }
                if(disableTaskResult){
                    if(isButton){
                        button!!.isDisabled =true
                    }else{
                        field!!.isDisabled =true
                    }
                }else{
                    if(isButton){
                        button!!.isDisabled =false
                    }else{
                        field!!.isDisabled =false
                    }
                }
            }
        }else if(enableTaskResult != null){
            if(enableTaskResult){
                if(isButton){
                    button!!.isDisabled =false
                }else{
                    field!!.isDisabled =false
                }
            }else{
                if(isButton){
                    button!!.isDisabled =true
                }else{
                    field!!.isDisabled =true
                }
            }
        }else if(disableTaskResult !=null){
            if(disableTaskResult){
                if(isButton){
                    button!!.isDisabled =true
                }else{
                    field!!.isDisabled =true
                }
            }else{
                if(isButton){
                    button!!.isDisabled =false
                }else{
                    field!!.isDisabled =false
                }
            }
        }

        // Subform add entry visibility follows the same rule. Equal results keep the entry
        // visible; otherwise the second assignment, which takes the hide result, is the one that
        // stays, and it matches the inverse of show because the two differ.
        if(showSubformAddTaskResult!=null && hideSubformAddTaskResult != null){
            if((showSubformAddTaskResult && hideSubformAddTaskResult) || (!showSubformAddTaskResult && !hideSubformAddTaskResult)){
                field!!.isSubformAddEntryHidden = false
            }else{
                field!!.isSubformAddEntryHidden = !showSubformAddTaskResult
                field.isSubformAddEntryHidden = hideSubformAddTaskResult
            }
        }else if(showSubformAddTaskResult != null){
           field!!.isSubformAddEntryHidden = !showSubformAddTaskResult
        }else if(hideSubformAddTaskResult != null){
            field!!.isSubformAddEntryHidden = hideSubformAddTaskResult
        }

        // Subform delete entry visibility is combined exactly like the add entry above.
        if(showSubformDeleteTaskResult!=null && hideSubformDeleteTaskResult != null){
            if((showSubformDeleteTaskResult && hideSubformDeleteTaskResult) || (!showSubformDeleteTaskResult && !hideSubformDeleteTaskResult)){
                field!!.isSubformDeleteEntryHidden = false
            }else{
                field!!.isSubformDeleteEntryHidden = !showSubformDeleteTaskResult
                field.isSubformDeleteEntryHidden = hideSubformDeleteTaskResult
            }
        }else if(showSubformDeleteTaskResult != null){
            field!!.isSubformDeleteEntryHidden = !showSubformDeleteTaskResult
        }else if(hideSubformDeleteTaskResult != null){
            field!!.isSubformDeleteEntryHidden = hideSubformDeleteTaskResult
        }

        // Set value runs only when this rule has set value criteria and a stored result. A true
        // result writes valueForSetValueTask after saving the current value into
        // previousRecordValue. A false result clears the value when more than one criterion was
        // satisfied, and otherwise restores previousRecordValue.
        if(setValueCriteriaList.isNotEmpty()) {
            val fieldType = field!!.type
            val recordValue = field.recordValue
            val previousRecordValue = field.previousRecordValue
            if(setValueTaskResult != null ) {
                // Choice fields act only on the first choice whose key equals
                // valueForSetValueTask. If no key matches, the selection is left unchanged
                // whatever the result.
                if(ZCFieldType.isChoiceField(fieldType)) {
                    val choiceList = recordValue!!.choices
                    for (choice in choiceList) {
                        if(valueForSetValueTask == choice.key) {
                            if(ZCFieldType.isSingleChoiceField(fieldType)) {
                                if(setValueTaskResult) {
                                    previousRecordValue!!.choiceValue = recordValue.choiceValue
                                    recordValue.choiceValue = choice

                                }else{
                                    if(isSatisfiedConditionMoreThanOne){
                                        recordValue.choiceValue = null
                                    }else {
                                        recordValue.choiceValue = previousRecordValue!!.choiceValue
                                    }
                                }
                            }else if(ZCFieldType.isMultiChoiceField(fieldType)) {
                                // A multi choice field is set to a list holding only the matched
                                // choice, which replaces any other selections.
                                val choiceValues = ArrayList<ZCChoice>()
                                choiceValues.add(choice)
                                if(setValueTaskResult) {
                                    previousRecordValue!!.choiceValues = recordValue.choiceValues
                                    recordValue.choiceValues = choiceValues

                                }else{
                                    if(isSatisfiedConditionMoreThanOne){
                                        recordValue.choiceValues = ArrayList()
                                    }else {
                                        recordValue.choiceValues = previousRecordValue!!.choiceValues
                                    }
                                }
                            }
                            break
                        }
                    }
                }else if(fieldType == ZCFieldType.NAME) {
                    // Only first name, last name and suffix are handled here; a subFieldLinkName
                    // that matches none of them, such as the prefix label, changes nothing in this
                    // branch.
                    val subFieldLinkName = subFieldLinkName
                    val name = valueForSetValueTask
                    if(setValueTaskResult) {
                        if(field.firstNameLabelName==subFieldLinkName) {
                            previousRecordValue!!.firstNameValue = recordValue!!.firstNameValue
                            recordValue.firstNameValue = name

                        }else if(field.lastNameLabelName==subFieldLinkName) {
                            previousRecordValue!!.lastNameValue = recordValue!!.lastNameValue
                            recordValue.lastNameValue = name

                        }else if(field.suffixLabelName == subFieldLinkName) {
                            previousRecordValue!!.suffixValue = recordValue!!.suffixValue
                            recordValue.suffixValue = name

                        }
                    }else{
                        if(isSatisfiedConditionMoreThanOne){
                            if(field.firstNameLabelName==subFieldLinkName) {
                                recordValue!!.firstNameValue = ""
                            }else if(field.lastNameLabelName==subFieldLinkName) {
                                recordValue!!.lastNameValue = ""
                            }else if(field.suffixLabelName == subFieldLinkName) {
                                recordValue!!.suffixValue = ""
                            }
                        }else {
                            if(field.firstNameLabelName==subFieldLinkName) {
                                recordValue!!.firstNameValue = previousRecordValue!!.firstNameValue
                            }else if(field.lastNameLabelName==subFieldLinkName) {
                                recordValue!!.lastNameValue = previousRecordValue!!.lastNameValue
                            }else if(field.suffixLabelName == subFieldLinkName) {
                                recordValue!!.suffixValue = previousRecordValue!!.suffixValue
                            }
                        }
                    }
                }else if(fieldType == ZCFieldType.ADDRESS) {
                    val subFieldLinkName = subFieldLinkName
                    val value = valueForSetValueTask
                    if(setValueTaskResult) {
                        if(field.addressLine1LabelName==subFieldLinkName) {
                            previousRecordValue!!.addressLine1Value = recordValue!!.addressLine1Value
                            recordValue.addressLine1Value = value
                            previousRecordValue.addressValueChange = recordValue.addressValueChange
                        }else if(field.addressLine2LabelName==subFieldLinkName) {
                            previousRecordValue!!.addressLine2Value = recordValue!!.addressLine2Value
                            recordValue.addressLine2Value = value
                            previousRecordValue.addressValueChange = recordValue.addressValueChange
                        }else if(field.districtCityLabelName == subFieldLinkName) {
                            previousRecordValue!!.districtCityValue = recordValue!!.districtCityValue
                            recordValue.districtCityValue = value
                            previousRecordValue.addressValueChange = recordValue.addressValueChange
                        }else if(field.stateProvinceLabelName == subFieldLinkName){
                            previousRecordValue!!.stateProvinceValue = recordValue!!.stateProvinceValue
                            recordValue.stateProvinceValue = value
                            previousRecordValue.addressValueChange = recordValue.addressValueChange
                        }else if(field.postalCodeLabelName == subFieldLinkName){
                            previousRecordValue!!.postalCodeValue = recordValue!!.postalCodeValue
                            recordValue.postalCodeValue = value
                            previousRecordValue.addressValueChange = recordValue.addressValueChange
                        }
                    }else{
                        if(isSatisfiedConditionMoreThanOne) {
                            if(field.addressLine1LabelName==subFieldLinkName) {
                                recordValue!!.addressLine1Value = ""
                                previousRecordValue!!.addressValueChange = recordValue.addressValueChange
                            }else if(field.addressLine2LabelName==subFieldLinkName) {
                                recordValue!!.addressLine2Value = ""
                                previousRecordValue!!.addressValueChange = recordValue.addressValueChange
                            }else if(field.districtCityLabelName == subFieldLinkName) {
                                recordValue!!.districtCityValue = ""
                                previousRecordValue!!.addressValueChange = recordValue.addressValueChange
                            }else if(field.stateProvinceLabelName == subFieldLinkName){
                                recordValue!!.stateProvinceValue = ""
                                previousRecordValue!!.addressValueChange = recordValue.addressValueChange
                            }else if(field.postalCodeLabelName == subFieldLinkName){
                                recordValue!!.postalCodeValue = ""
                                previousRecordValue!!.addressValueChange = recordValue.addressValueChange
                            }
                        }else {
                            if(field.addressLine1LabelName == subFieldLinkName) {
                                recordValue!!.addressLine1Value = previousRecordValue!!.addressLine1Value
                                previousRecordValue.addressValueChange = recordValue.addressValueChange
                            }else if(field.addressLine2LabelName==subFieldLinkName) {
                                recordValue!!.addressLine2Value = previousRecordValue!!.addressLine2Value
                                previousRecordValue.addressValueChange = recordValue.addressValueChange
                            }else if(field.districtCityLabelName == subFieldLinkName) {
                                recordValue!!.districtCityValue = previousRecordValue!!.districtCityValue
                                previousRecordValue.addressValueChange = recordValue.addressValueChange
                            }else if(field.stateProvinceLabelName == subFieldLinkName){
                                recordValue!!.stateProvinceValue = previousRecordValue!!.stateProvinceValue
                                previousRecordValue.addressValueChange = recordValue.addressValueChange
                            }else if(field.postalCodeLabelName == subFieldLinkName){
                                recordValue!!.postalCodeValue = previousRecordValue!!.postalCodeValue
                                previousRecordValue.addressValueChange = recordValue.addressValueChange
                            }
                        }
                    }
                }else {
                    // The previous value is saved only when it differs from the new one, so
                    // applying the same value twice keeps the original. Example: value x with task
                    // value y gives previous x and value y. A second true pass leaves previous at
                    // x, and a later false pass with one satisfied criterion restores x.
                    if(setValueTaskResult) {
                        if(recordValue!!.value == null || recordValue.value != valueForSetValueTask) {
                            previousRecordValue!!.value = recordValue.value
                        }
                        recordValue.value = valueForSetValueTask

                    }else {
                        if(isSatisfiedConditionMoreThanOne){
                            recordValue!!.value = ""
                        }else {
                            recordValue!!.value = previousRecordValue!!.value
                        }
                    }
                }
            }
        }
    }

    // actionType: 1 hide, 2 disable, 3 enable, 4 show, 9/10 hide/show subform add,
    // 11/12 hide/show subform delete, 14 set value
    private fun applyAllRecordsRuleTask(form:ZCForm,field: ZCField?,actionType: Int, value: String?, isButton: Boolean, button:ZCButton?) {
        // Applies one action at once for a criterion that covers all records, without storing a
        // result. Any exception is printed and swallowed here, so evaluateTaskCriterias carries on
        // with its next step.
        try {
            // Any code without a branch below does nothing.
            when (actionType) {

                // Codes 1 to 4 target the button when isButton is true and the field otherwise.
                // They set the flag directly, ignoring any stored show, hide, enable or disable
                // result.
                1 -> if (isButton) {
                    button!!.isHidden = true
                } else {
                    field!!.isHidden =true
                }

                2 -> if (isButton) {
                    button!!.isDisabled =true
                } else {
                    field!!.isDisabled =true
                }

                3 -> if (isButton) {
                    button!!.isDisabled =false
                } else {
                    field!!.isDisabled =false
                }

                4 -> if (isButton) {
                    button!!.isHidden = false
                } else {
                    field!!.isHidden =false
                }

                9 ->  field!!.isSubformAddEntryHidden = true

                10 ->  field!!.isSubformAddEntryHidden = false

                11 ->  field!!.isSubformDeleteEntryHidden = true

                12 ->  field!!.isSubformDeleteEntryHidden = false

                14 ->{
                    // Set value needs field and its record value. Unlike applyRuleActionsResult,
                    // choice and plain values are written here without saving previousRecordValue.
                    // NAME and ADDRESS sub parts do save the old value first, and a null value
                    // then leaves the sub part as it was.
                    val fieldType = field!!.type
                    val recordValue = field.recordValue
                    val previousRecordValue = field.previousRecordValue
                    if(ZCFieldType.isChoiceField(fieldType)) {
                        val choiceList = recordValue!!.choices
                        for (choice in choiceList) {
                            // Only the first choice whose key equals value is used; no match
                            // leaves the selection unchanged.
                            if(value == choice.key) {
                                if(ZCFieldType.isSingleChoiceField(fieldType)) {
                                    recordValue.choiceValue = choice
                                }else if(ZCFieldType.isMultiChoiceField(fieldType)){
                                    val choiceValues = ArrayList<ZCChoice>()
                                    choiceValues.add(choice)
                                    recordValue.choiceValues = choiceValues
                                }
                                break
                            }

                        }
                    }else if(fieldType == ZCFieldType.NAME){
                        val subFieldLinkName = subFieldLinkName
                        // The prefix is set only when value equals the value of one of the field's
                        // prefix entries, and no previous value is saved for it.
                        if(field.prefixLabelName == subFieldLinkName) {
                            for (prefix in field.prefixValues) {
                                if(prefix.value == value) {
                                    if(value!=null) {
                                        recordValue!!.prefixValue =value
                                    }
                                }
                            }
                        }
                        if(field.firstNameLabelName==subFieldLinkName) {
                            previousRecordValue!!.firstNameValue = recordValue!!.firstNameValue
                            if(value!=null) {
                                recordValue.firstNameValue =value
                            }
                        }else if(field.lastNameLabelName==subFieldLinkName) {
                            previousRecordValue!!.lastNameValue = recordValue!!.lastNameValue
                            if(value!=null) {
                                recordValue.lastNameValue =value
                            }
                        }else if(field.suffixLabelName == subFieldLinkName) {
                            previousRecordValue!!.suffixValue = recordValue!!.suffixValue
                            if(value!=null) {
                                recordValue.suffixValue =value
                            }
                        }
                    }else if(fieldType == ZCFieldType.ADDRESS) {
                        // Unlike the ADDRESS branch of applyRuleActionsResult, this branch also
                        // handles the country sub part.
                        val subFieldLinkName = subFieldLinkName
                        if(field.addressLine1LabelName==subFieldLinkName) {
                            previousRecordValue!!.addressLine1Value = recordValue!!.addressLine1Value
                            if(value!=null) {
                                recordValue.addressLine1Value =value
                            }
                        }else if(field.addressLine2LabelName==subFieldLinkName) {
                            previousRecordValue!!.addressLine2Value = recordValue!!.addressLine2Value
                            if(value!=null) {
                                recordValue.addressLine2Value =value
                            }
                        }else if(field.districtCityLabelName == subFieldLinkName) {
                            previousRecordValue!!.districtCityValue = recordValue!!.districtCityValue
                            if(value!=null) {
                                recordValue.districtCityValue =value
                            }
                        }else if(field.stateProvinceLabelName == subFieldLinkName){
                            previousRecordValue!!.stateProvinceValue = recordValue!!.stateProvinceValue
                            if(value!=null) {
                                recordValue.stateProvinceValue =value
                            }
                        }else if(field.postalCodeLabelName == subFieldLinkName){
                            previousRecordValue!!.postalCodeValue = recordValue!!.postalCodeValue
                            if(value!=null) {
                                recordValue.postalCodeValue =value
                            }
                        }else if(field.countryLabelName == subFieldLinkName) {
                            previousRecordValue!!.countryValue = recordValue!!.countryValue
                            if(value!=null) {
                                recordValue.countryValue =value
                            }
                        }
                    }else {
                        // Other field types take value directly; a null value leaves the record
                        // value unchanged.
                        if(value!=null) {
                            recordValue!!.value =value
                        }
                    }
                }
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setSuccessMessageTask(successMessageTask: Boolean) {

    }

    fun setOpenUrlTask(openUrlTask: Boolean) {

    }


    /**
     * This explicit getter is kept alongside the property, whose JVM getter was renamed so the two
     * do not clash.
     */
    fun getConditionFieldsSubFieldLinkName(): String? {
        return conditionFieldsSubFieldLinkName
    }

    companion object {
        /**
         * Decides whether an action may run, given whether it has already run. Type 1 runs only
         * before it has run, type 2 only after, type 3 always, and any other type never. Example:
         * canExecuteNow(1, true) is false and canExecuteNow(2, true) is true.
         */
        fun canExecuteNow(executionType: Int, isActionExecuted: Boolean):Boolean {
            if(executionType==1) {
                if(!isActionExecuted) {
                    return true
                }
            }else if(executionType==2) {
                return isActionExecuted
            }else if(executionType==3) {
                return true
            }
            return false
        }
    }
}
