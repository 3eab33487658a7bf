// Stand-in for the host platform's read-action constraints; read actions run inline here.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project

interface ReadConstraint {
  companion object {
    @JvmStatic fun withDocumentsCommitted(project: Project): ReadConstraint = object : ReadConstraint {}
  }
}

/**
 * The constraints are ignored here, while the platform waits until each one holds.
 */
suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = readAction(action)
