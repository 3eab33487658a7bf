/*
 * Wraps one Int as an immutable value object whose equality and hash depend only on that Int;
 * withValue returns a new instance rather than changing this one.
 */
package com.jetbrains.rdserver.connection

internal class TransportId(private val value: Int) : TransportMessage {
    /**
     * getIndex and getValue both return the same wrapped field.
     */
    fun getIndex(): Int {
        return value
    }

    override fun hashCode(): Int = value.hashCode()

    fun getValue(): Int {
        return value
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is TransportId) return false
        if (value != other.value) return false

        return true
    }

    /**
     * The output is the companion's label followed by the number.
     */
    override fun toString(): String {
        return "$label$value"
    }

    /**
     * With no argument, the result is a distinct object equal to this one.
     */
    fun withValue(value: Int = this.value): TransportId {
        return TransportId(value)
    }

    companion object {
        private val label = ""
    }
}
