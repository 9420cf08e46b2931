/*
 * Holds a record's blueprint: its id, display name, current stage and available transitions, with
 * value-based equality, hashing and toString.
 */
package com.zoho.creator.framework.model.components.report

public class ZCBlueprintInfo (public val blueprintID: String, public val displayName: String, public val currentStage: String, public val transitions: List<ZCBlueprintTransition>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ZCBlueprintInfo) return false

        if (blueprintID != other.blueprintID) return false
        if (displayName != other.displayName) return false
        if (currentStage != other.currentStage) return false
        // Uses List equality, which compares the transitions element by element in order through
        // ZCBlueprintTransition.equals.
        if (transitions != other.transitions) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same four fields equals compares, multiplying by 31 at each step, so equal
        // objects get equal hashes.
        var result = blueprintID.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + currentStage.hashCode()
        result = 31 * result + transitions.hashCode()
        return result
    }

    override fun toString(): String {
        return "ZCBlueprintInfo(blueprintID=$blueprintID, displayName=$displayName, currentStage=$currentStage, transitions=$transitions)"
    }
}
