// Stand-in for the host platform's projects: a project is a folder with its own services; ProjectManager opens
// and closes them.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.ServiceLevel
import java.nio.file.Path

interface Project : ComponentManager {
  val name: String
  val basePath: String?
  val isOpen: Boolean get() = !isDisposed
}

class ProjectImpl(val path: Path) : ComponentManagerImpl(ServiceLevel.PROJECT), Project {
  override val name: String get() = path.fileName?.toString() ?: path.toString()
  override val basePath: String get() = path.toString()
  override fun injectables(): List<Any> = listOf(com.intellij.openapi.application.ApplicationManager.getApplication())
  override fun toString() = "Project '$name'"
}

object ProjectManager {
  private val projects = java.util.concurrent.CopyOnWriteArrayList<Project>()

  @JvmStatic fun getInstance() = this
  val openProjects: Array<Project> get() = projects.toTypedArray()

  fun openProject(path: Path): Project = ProjectImpl(path.toAbsolutePath().normalize()).also { projects.add(it) }

  fun closeProject(project: Project) {
    projects.remove(project)
    project.dispose()
  }
}
