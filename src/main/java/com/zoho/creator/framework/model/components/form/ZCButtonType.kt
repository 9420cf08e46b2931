/*
 * The three kinds a ZCButton can be: submit, reset or a plain button.
 */
package com.zoho.creator.framework.model.components.form

enum class ZCButtonType {
    SUBMIT,
    RESET,
    BUTTON
}
