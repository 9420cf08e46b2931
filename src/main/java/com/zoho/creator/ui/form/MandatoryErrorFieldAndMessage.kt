package com.zoho.creator.ui.form

import com.zoho.creator.framework.model.components.form.ZCField

/**
 * A field that failed the mandatory check on submit, with the message shown for it.
 */
class MandatoryErrorFieldAndMessage(val mandatoryErrorFeild: ZCField?, val mandatoryErrorMessage: String?)
