/*
 * Contract for a swipe-menu item that holds nullable data and accepts a listener that is passed
 * the clicked item.
 */
package com.zoho.creator.customviews.customrecyclerview.interfaces

interface SwipeMenuItem<T> {
    val data: T?
    fun registerOnClickListener(listener: ItemClickListener?)

    interface ItemClickListener {
        fun onItemClick(item: SwipeMenuItem<*>)
    }
}
