/*
 * Immutable description of where a scene change came from, passed along with every annotation
 * change to its listeners.
 */
package com.zoho.creator.ar.model;

/**
 * Where a scene change came from: a client action is one the user made (client action type 1 for a
 * direct edit, 2 for an undo, 3 for a redo); other changes, such as annotations drawn when a model
 * loads, are not client actions.
 */
public class ModelClientActionData {
    private final boolean isClientAction;
    private final int clientActionType;

    /**
     * Uses type 0, which is not one of the listed client action types, for changes that need no
     * type.
     */
    public ModelClientActionData(boolean isClientAction) {
        this(isClientAction, 0);
    }

    /**
     * The type is stored as given; nothing checks it against the listed values.
     */
    public ModelClientActionData(boolean isClientAction, int clientActionType) {
        this.isClientAction = isClientAction;
        this.clientActionType = clientActionType;
    }

    public boolean isClientAction() {
        return isClientAction;
    }

    public int getClientActionType() {
        return clientActionType;
    }
}
