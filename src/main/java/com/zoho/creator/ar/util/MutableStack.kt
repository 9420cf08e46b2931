/*
 * Last-in-first-out stack over an ArrayList; pop throws on an empty stack, so callers check
 * isEmpty first.
 */
package com.zoho.creator.ar.util

class MutableStack<E> {
    private val elements = ArrayList<E>()
    
    fun push(element: E) {
        elements.add(element)
    }
    
    fun pop(): E = elements.removeAt(elements.size - 1)
    
    fun isEmpty(): Boolean = elements.isEmpty()
    
    fun size(): Int = elements.size

    override fun toString(): String = "MutableStack(${elements.joinToString()})"
}
