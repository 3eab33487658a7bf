// Stand-in for the host platform's project view pane: one view of the project as a tree of nodes.
package com.intellij.ide.projectView.impl

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import java.util.function.Consumer

open class AbstractProjectViewPane(val project: Project, val id: String, val root: AbstractTreeNode<*>) {
  /** Hands each node of the tree to [visitor], parents first. */
  fun visit(visitor: Consumer<Any?>) {
    fun walk(node: AbstractTreeNode<*>) { visitor.accept(node); node.getChildren().forEach(::walk) }
    walk(root)
  }
}
