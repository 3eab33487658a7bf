// Stand-in for the host platform's ProjectExtensionPointName: an extension point read for a project.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project

class ProjectExtensionPointName<T : Any>(val name: String) {
  /**
   * Ignores the project, unlike the platform's project-level extensions.
   */
  fun getExtensions(project: Project): List<T> = ExtensionPointName<T>(name).extensionList
}
