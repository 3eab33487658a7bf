/*
 * Publishes the client's node selection synchronously to the binding's Listener subscribers.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode

internal class SelectSuspending(
  private val binding: BackendProjectViewPaneBinding,
  private val modelNode: AbstractTreeNode<*>,
) {
  suspend fun run() {
    binding.publisher().onModelSelectionChanged(binding, modelNode)
  }
}
