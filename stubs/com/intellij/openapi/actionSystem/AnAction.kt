// Stand-in for the host's actions: an action with a template presentation that update() adjusts per event.
package com.intellij.openapi.actionSystem

open class AnAction(text: String? = null) {
  val templatePresentation = Presentation(text)

  open fun update(e: AnActionEvent) {}
}
