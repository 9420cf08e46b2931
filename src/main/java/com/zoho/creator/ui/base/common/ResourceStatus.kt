/*
 * The states a Resource can report: finished, failed, or still loading.
 */
package com.zoho.creator.ui.base.common

enum class ResourceStatus {
    SUCCESS,ERROR,LOADING
}
