/*
 * Keeps an ordered list of child elements, created lazily on first access, and points each added
 * or substituted child's parent at this container. Children are found by position, by elementId,
 * or by walking the list's own iterator.
 */
package com.zoho.creator.zml.android.model

open class PageElementContainer(elementType: Int) : PageElement(elementType) {
    private val childElements: MutableList<PageElement> by lazy { mutableListOf() }
    val childCount: Int
        get() = childElements.size

    /**
     * A null child is ignored, and there is no duplicate check, so the same element can appear
     * twice.
     */
    fun addChildElement(childElement: PageElement?) {
        childElement?.let {
            it.setParentElement(this)
            childElements.add(it)
        }
    }

    /**
     * targetElement must already be a child; otherwise indexOf gives -1 and set throws
     * IndexOutOfBoundsException, after the new child's parent has already been changed.
     */
    fun updateChildElement(childElement: PageElement?, targetElement: PageElement) {
        childElement?.let {
            it.setParentElement(this)
            val index = childElements.indexOf(targetElement)
            childElements.set(index, it)
        }
    }

    fun getChildElement(position: Int): PageElement? {
        return childElements.getOrNull(position)
    }

    /**
     * Returns the first match in insertion order, or null if none matches.
     */
    fun getChildElement(elementId: String): PageElement? {
        childElements.forEach {
            if (it.elementId == elementId) {
                return it
            }
        }
        return null
    }
    
    /**
     * The iterator runs over the live list, so calling remove() on it removes children from this
     * container.
     */
    fun getChildIterator(): MutableIterator<PageElement> {
        return childElements.iterator()
    }
}
