/*
 * Says where a component fragment is shown: the activity default, the embed default, or a custom
 * container.
 */
package com.zoho.creator.ui.base

class ZCComponentViewContainer(val type: Type) {
    enum class Type{
        DEFAULT_ACTIVITY_CONTAINER, DEFAULT_EMBED_CONTAINER, CUSTOM_CONTAINER
    }
}
