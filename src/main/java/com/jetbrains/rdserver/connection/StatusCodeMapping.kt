/*
 * Maps each g constant to a fixed integer code through a table indexed by enum ordinal, so a
 * caller reads the code as statusCodes[x.ordinal].
 */
package com.jetbrains.rdserver.connection

import com.intellij.platform.split.connection.b.g

internal object StatusCodeMapping {
    /**
     * The table is sized from g.values(), so every ordinal is a valid index; any g entry not
     * assigned below keeps the IntArray default of 0.
     */
    val statusCodes = IntArray(g.values().size).also {
        it[g.ACCEPTED.ordinal] = 1
        it[g.USER_DECLINED.ordinal] = 2
        it[g.DECLINED.ordinal] = 3
        it[g.GUEST_LIMIT_REACHED.ordinal] = 4
        it[g.JOIN_PIN.ordinal] = 5
        it[g.SESSION_TOKEN.ordinal] = 6
        it[g.PASSWORD_REQUIRED.ordinal] = 7
        it[g.INTERNAL_ERROR.ordinal] = 8
        it[g.WIRE_EXIST.ordinal] = 9
        it[g.CURRENT_CONFIRMED_FRAME_ACK.ordinal] = 10
        it[g.TRANSPORT_ACCEPTANCE.ordinal] = 11
        it[g.TRANSPORT_INDEX.ordinal] = 12
        it[g.FORCE_TERMINATE_WIRE.ordinal] = 13
    }
}
