/*
 * Callback that receives a finished task's result, of any type.
 */
package com.zoho.creator.ui.base

interface TaskListener {

    fun <T> onTaskFinished(`object`: T)

}
