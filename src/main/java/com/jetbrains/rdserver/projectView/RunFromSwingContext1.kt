package com.jetbrains.rdserver.projectView

/**
 * Invokes the wrapped suspending action.
 */
private class RunFromSwingContext1(
  private val action: suspend () -> Unit
) {
  suspend fun run() {
    action()
  }
}
