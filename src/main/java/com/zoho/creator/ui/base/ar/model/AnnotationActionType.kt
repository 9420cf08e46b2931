/*
 * AnnotationActionsMenuAdapter must give each constant a label.
 */
package com.zoho.creator.ui.base.ar.model

/**
 * What is done to a tag annotation: added by a long press, or edited or deleted from its menu.
 */
enum class AnnotationActionType {
    ADD, EDIT, DELETE
}
