/*
 * Contract for a component that can be told to reload itself.
 */
package com.zoho.creator.ui.base.interfaces

interface ZCEmbeddableComponent {
    fun reloadComponent()
}
