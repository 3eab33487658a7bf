/*
 * Adds no dispatcher or context; the caller's coroutine decides where the action runs.
 */
package com.jetbrains.rdserver.projectView

/**
 * Invokes the wrapped suspending action.
 */
internal class RunFromSwingContext(
  private val action: suspend () -> Unit
) {
  suspend fun run() {
    action()
  }
}
