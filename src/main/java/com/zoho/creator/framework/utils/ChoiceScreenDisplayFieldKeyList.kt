/*
 * A string list pre-filled on construction with full_name, then email.
 */
package com.zoho.creator.framework.utils

class ChoiceScreenDisplayFieldKeyList : java.util.ArrayList<String>() {
    init {
        add("full_name")
        add("email")
    }
}
