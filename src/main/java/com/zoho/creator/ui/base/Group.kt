/*
 * Pairs a title string with an item value of any type.
 */
package com.zoho.creator.ui.base

class Group<T>(val title: String, val items: T)
