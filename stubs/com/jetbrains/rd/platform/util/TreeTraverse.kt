// Stand-in for the platform's tree traversal helpers.
package com.jetbrains.rd.platform.util

import javax.swing.JComponent

object TreeTraverse {
  /** The descendants of [root] (not [root] itself), depth first, collected at once. */
  fun descendantsDfs(root: JComponent, children: (JComponent) -> Sequence<JComponent>): List<JComponent> =
    children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }.toList()

  /** [node] and its ancestors up to the root. */
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}
