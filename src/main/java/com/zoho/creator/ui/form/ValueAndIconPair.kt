package com.zoho.creator.ui.form

/**
 * The options-dialog row of ui.base, named here as the form's dialogs name it.
 */
typealias ValueAndIconPair = com.zoho.creator.ui.base.ValueAndIconPair
