// Stand-in for the host's callback of an asynchronous UI action.
package com.intellij.openapi.util

class ActionCallback {
  companion object {
    @JvmField val DONE = ActionCallback()
  }
}
