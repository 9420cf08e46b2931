/*
 * Holds one report action: its type, display name, id, an optional custom action id, and the
 * confirmation texts for single-record and bulk runs. The init block assigns the constructor
 * values after the field defaults, and the four-argument constructor then sets customActionId.
 * Only the module can change the type, through setActionType.
 */
package com.zoho.creator.framework.model.components.report

class ZCAction(actionType: ZCActionType, actionDisplayName: String, id: String) : Cloneable {
    var workflowLinkName: String = ""
    var id: String = ""
        private set
    /**
     * Stays -1 when the three-argument constructor is used.
     */
    var customActionId: Long = -1
    var type: ZCActionType = ZCActionType.UNKNOWN
        private set
    private var redirectionType: HashMap<String, Any> = HashMap()
    var actionDisplayName: String = ""
    var pageActionDisplayName: String = ""
        private set
    var buttonPosition: Int = -1
    var actionName: String = ""
    var singleRecordConfirmMessage: String = ""
    var singleRecordPositiveButtonLabel: String = ""
    var singleRecordNegativeButtonLabel: String = ""
    var bulkRecordConfirmMessage: String = ""
    var bulkRecordPositiveButtonLabel: String = ""
    var bulkRecordNegativeButtonLabel: String = ""
    var isCriteriaSet: Boolean = false

    constructor(actionType: ZCActionType, actionDisplayName: String, id: String, customActionId: Long) : this(actionType, actionDisplayName, id) {
        this.customActionId = customActionId
    }

    /**
     * Runs after the property initializers above it, so the constructor arguments replace the
     * empty and UNKNOWN defaults.
     */
    init {
        type = actionType
        this.actionDisplayName = actionDisplayName
        this.id = id
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // Object.clone makes a shallow copy, so the clone and the original share the same
        // redirectionType map.
        return super.clone()
    }

    override fun toString(): String {
        return "Action Type: $id - type: $type"
    }

    /**
     * The type property has a private setter, so this is the only way to change the type after
     * construction.
     */
    internal fun setActionType(actionType: ZCActionType) {
        this.type = actionType
    }
}
