/*
 * Navigates to a tree node inside a write-intent read action, moving focus when the client's
 * request asks for it.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.application.writeIntentReadAction
import com.jetbrains.codeWithMe.model.RdProjectViewNavigation

internal class NavigateSuspending(
  private val modelNode: AbstractTreeNode<*>,
  private val navigationRequest: RdProjectViewNavigation
) {
  suspend fun run() {
    writeIntentReadAction {
      modelNode.navigate(navigationRequest.requestFocus)
    }
  }
}
