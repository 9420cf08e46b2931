/*
 * The load stages a component fragment exposes through componentUIState.
 */
package com.zoho.creator.ui.base

enum class ZCComponentUIState{
    UNKNOWN, LOADING, CREATED
}
