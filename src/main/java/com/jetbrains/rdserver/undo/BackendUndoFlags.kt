package com.jetbrains.rdserver.undo

import java.util.concurrent.atomic.AtomicInteger

private val stateFlag = AtomicInteger()

/** How many backend commands have completed for clients outside an action's flow. */
fun BackendUndoManager.Companion.getFlagMask(): Int = stateFlag.get()

fun BackendUndoManager.Companion.setStateFlag(value: Int) = stateFlag.set(value)
