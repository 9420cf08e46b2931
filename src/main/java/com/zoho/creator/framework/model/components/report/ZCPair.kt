/*
 * Holds two values and gives the pair value-based equality and hashing, so equal pairs can share a
 * map key or set slot.
 */
package com.zoho.creator.framework.model.components.report

class ZCPair<A, B>(val one: A, val two: B) {


    override fun toString(): String {
        return " [${one!!.toString()} : ${two!!}] "
    }

    override fun hashCode(): Int {
        var result = 1
        // Null fields count as 0. For example, two null fields give 53 * (53 * 1) = 2809.
        result = 53 * result + (this.one?.hashCode() ?: 0)
        result = 53 * result + (this.two?.hashCode() ?: 0)

        return result
    }

    override fun equals(other: Any?): Boolean {

        if (this === other) {
            return true
        }
        // The classes must match exactly, so no subclass instance is equal to a ZCPair.
        return if (other == null || ZCPair::class.java != other.javaClass) {
            false
        } else {
            val pair = other as ZCPair<*,*>
            (one != null || pair.one == null) &&
                    (one == pair.one) &&
                    (two != null || pair.two == null) &&
                    (two == pair.two)
        }
    }
}
