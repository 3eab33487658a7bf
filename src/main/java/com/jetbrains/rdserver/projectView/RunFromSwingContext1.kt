package com.jetbrains.rdserver.projectView

/**
 * Invokes the wrapped suspending action.
 */
internal class RunFromSwingContext1(
  private val action: suspend () -> Unit
) {
  suspend fun run() {
    action()
  }
}
