package com.zoho.creator.zml.android.util

/**
 * Marks what a ZML layout can hold: the real views of the page and the virtual layouts that only
 * arrange them.
 */
interface IView
