/*
 * Lifecycle stages that a fragment's state can be recorded as.
 */
package com.zoho.creator.ui.base

enum class FragmentState {
    FRAGMENT_INITIALIZED,
    FRAGMENT_CREATED,
    FRAGMENT_STARTED,
    FRAGMENT_RESUMED,
    FRAGMENT_STOPPED,
    FRAGMENT_DESTROYED
}
