/*
 * Adds a suppressed exception through a Throwable method found by reflection, and subclasses may
 * override both this call and the Strategy they create.
 */
package app.errors

import java.lang.reflect.Method
import strategy.DefaultStrategy
import strategy.Strategy

abstract class ThrowableSuppressor {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no public addSuppressed taking exactly one Throwable was found, the method is null
        // and the call does nothing.
        SuppressMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createStrategy(): Strategy = DefaultStrategy()

    private object SuppressMethods {
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" &&
                    it.parameterTypes.singleOrNull() == Throwable::class.java
        }

        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            it.name == "getSuppressed"
        }
    }
}
