/*
 * Keeps one process-wide completed-command count in an atomic integer, starting at zero, read and
 * overwritten through BackendUndoManager companion extensions.
 */
package com.jetbrains.rdserver.undo

import java.util.concurrent.atomic.AtomicInteger

private val completedCommandCount = AtomicInteger()

/** How many backend commands have completed for clients outside an action's flow. */
fun BackendUndoManager.Companion.getCompletedCommandCount(): Int = completedCommandCount.get()

fun BackendUndoManager.Companion.setCompletedCommandCount(value: Int) = completedCommandCount.set(value)
