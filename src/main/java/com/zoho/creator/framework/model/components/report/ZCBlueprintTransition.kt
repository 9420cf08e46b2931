/*
 * Holds one blueprint transition: its id, label, completion and confirmation flags, and the
 * confirmation texts. Equality, hashing and toString are built from all eight fields, so two
 * transitions with the same values count as the same, for example inside a ZCBlueprintInfo list.
 */
package com.zoho.creator.framework.model.components.report

class ZCBlueprintTransition (
    public val transitionID: String,
    public val displayName: String,
    public val isComplete: Boolean,
    public val description: String,
    public val isConfirm: Boolean,
    public val confirmMessage: String,
    public val positiveButton: String,
    public val negativeButton: String) {

    /**
     * Two transitions are equal only when all eight fields match. Strings are compared by content,
     * not by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ZCBlueprintTransition) return false

        if (transitionID != other.transitionID) return false
        if (displayName != other.displayName) return false
        if (isComplete != other.isComplete) return false
        if (description != other.description) return false
        if (isConfirm != other.isConfirm) return false
        if (confirmMessage != other.confirmMessage) return false
        if (positiveButton != other.positiveButton) return false
        if (negativeButton != other.negativeButton) return false

        return true
    }

    override fun hashCode(): Int {
        var result = transitionID.hashCode()
        result = 31 * result + displayName.hashCode()
        // A Boolean adds 1 for true and 0 for false. So two transitions that differ only in
        // isComplete get hashes that differ by a multiple of 31 raised to the number of later
        // fields.
        result = 31 * result + (if (isComplete) 1 else 0)
        result = 31 * result + description.hashCode()
        result = 31 * result + (if (isConfirm) 1 else 0)
        result = 31 * result + confirmMessage.hashCode()
        result = 31 * result + positiveButton.hashCode()
        result = 31 * result + negativeButton.hashCode()
        return result
    }

    /**
     * Lists every field, in declaration order.
     */
    override fun toString(): String {
        return "ZCBlueprintTransition(transitionID=$transitionID, displayName=$displayName, isComplete=$isComplete, description=$description, isConfirm=$isConfirm, confirmMessage=$confirmMessage, positiveButton=$positiveButton, negativeButton=$negativeButton)"
    }
}
