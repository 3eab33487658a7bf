// Stand-in for the host platform's HintManager: the hints shown in editors (none here).
package com.intellij.codeInsight.hint

class HintManager {
  /**
   * Does nothing here, unlike the platform, which hides every shown hint.
   */
  fun hideAllHints() {}

  companion object {
    private val instance = HintManager()
    @JvmStatic fun getInstance() = instance
  }
}
