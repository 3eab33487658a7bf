// Stand-in for the host platform's PriorityAction: an action ordered by priority in menus.
package com.intellij.codeInsight.intention

interface PriorityAction {
  val priority: Priority

  enum class Priority { TOP, HIGH, NORMAL, LOW, BOTTOM }
}
