/*
 * Holds a form button's identity and its state flags. buttonClickDisabled is an alias whose
 * accessors read and write isButtonClickDisabled, so both names see the same flag. The
 * JvmName-renamed accessors leave the plain getter and setter names for the explicit functions
 * below.
 */
package com.zoho.creator.framework.model.components.form

/** A button of a form; a stateless form's button runs a script on the server. */
class ZCButton(@get:JvmName("nameProp") val name: String, @get:JvmName("linkNameProp") val linkName: String, @get:JvmName("buttonTypeProp") val buttonType: ZCButtonType) {
    @get:JvmName("formProp")
    var form: ZCForm? = null
    var buttonRule: ZCRule? = null
    @set:JvmName("isHiddenProp")
    var isHidden = false
    @set:JvmName("isDisabledProp")
    var isDisabled = false
    var isReBuildRequired = false

    /** Set while a click is handled, so a second tap does nothing. */
    @set:JvmName("isButtonClickDisabledProp")
    var isButtonClickDisabled = false

    /**
     * No storage of its own: it reads and writes isButtonClickDisabled.
     */
    var buttonClickDisabled: Boolean
        @JvmName("buttonClickDisabledProp") get() = isButtonClickDisabled
        @JvmName("buttonClickDisabledProp") set(value) {
            isButtonClickDisabled = value
        }

    fun getButtonType(): ZCButtonType {
        return buttonType
    }

    fun getForm(): ZCForm? {
        return form
    }

    fun getLinkName(): String {
        return linkName
    }

    fun getName(): String {
        return name
    }

    fun setButtonClickDisabled(isButtonClickDisabled: Boolean) {
        this.isButtonClickDisabled = isButtonClickDisabled
    }

    fun setHidden(isHidden: Boolean) {
        this.isHidden = isHidden
    }

    fun setDisabled(isDisabled: Boolean) {
        this.isDisabled = isDisabled
    }
}
