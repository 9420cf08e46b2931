/*
 * List helpers that add an item only when it is absent, and that strip elements matching a target
 * list.
 */
package com.zoho.creator.ui.base.common

fun <T> ArrayList<T>.addIfNotExists(item: T){
    if(!this.contains(item)) {
        this.add(item)
    }
}

fun <T> addIfNotExists(list: MutableList<T>, item: T) {
    if (!list.contains(item)) {
        list.add(item)
    }
}

fun <T> List<T>.removeDuplicates(targets: List<T>): List<T> {

    val sizeOfTarget = targets.size

    if(sizeOfTarget > 0){

        // For [a, b, a, c] with targets [a], only the first a is removed, giving [b, a, c].
        val result = ArrayList(this)
        var duplicatesFound = 0
        var index = 0

        // Stops early once as many elements as there are targets have been removed
        while (index < result.size){
            if(targets.contains(result[index])){
                // The decrement cancels the index++ below, so the element that shifts into this
                // slot is checked next.
                result.removeAt(index--)
                duplicatesFound++

                if(duplicatesFound == sizeOfTarget){
                    break
                }

            }
            index++
        }

       return result
    }
    // Empty targets return the receiver itself rather than a copy.
    return this
}
