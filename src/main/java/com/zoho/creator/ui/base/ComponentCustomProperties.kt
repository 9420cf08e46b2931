package com.zoho.creator.ui.base

/**
 * What a screen embedding a component sets on it; each component module extends it with its own
 * settings.
 */
open class ComponentCustomProperties
