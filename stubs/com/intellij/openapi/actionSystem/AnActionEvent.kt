// Stand-in for the host's action event: the presentation being updated and the place of the update.
package com.intellij.openapi.actionSystem

class AnActionEvent(val presentation: Presentation, val place: String)
