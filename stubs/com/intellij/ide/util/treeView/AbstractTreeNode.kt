// Stand-in for the host platform's tree node: a value shown in a tree, with its children, that can be navigated to.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

abstract class AbstractTreeNode<T : Any>(val project: Project?, val value: T) : Navigatable {
  open fun getChildren(): Collection<AbstractTreeNode<*>> = emptyList()
  override fun toString() = value.toString()
}
