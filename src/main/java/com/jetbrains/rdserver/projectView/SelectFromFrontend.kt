/*
 * Passes a client's select-in request to the chosen target, keeping the file context and focus
 * flag unchanged.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.FileSelectInContext
import com.intellij.ide.SelectInTarget

internal class SelectFromFrontend(
  private val selectInTarget: SelectInTarget,
  private val context: FileSelectInContext,
  private val requestFocus: Boolean
) {
  suspend fun run() {
    selectInTarget.selectIn(context, requestFocus)
  }
}
