/*
 * The title arrives as plain text, so the activity only has to place it.
 */
package com.zoho.creator.ui.base.interfaces

/**
 * The activity hosting a ZCFragment, which shows the title that fragment asks for.
 */
interface ZCFragmentListener {

    fun setTitleInToolbar(titleText: String)
}
