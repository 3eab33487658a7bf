/*
 * Wraps one Int exposed as both ValueHolder.value and index; two WireIds are equal exactly when
 * their values match, and the hash follows the same value.
 */
package com.jetbrains.rdserver.connection

internal class WireId(
    override val value: Int
) : ValueHolder {
    val index: Int
        get() {
            return value
        }

    override fun hashCode(): Int = value.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is WireId) return false
        if (value != other.value) return false

        return true
    }

    override fun toString(): String {
        return "$label$value"
    }

    /**
     * Calling withValue() with no argument gives an equal but separate instance.
     */
    fun withValue(value: Int = this.value): WireId {
        return WireId(value)
    }

    companion object {
        private val label = ""
    }
}
