// Stand-in for the host platform's extension that attaches a plug-in's own data to a file for the client.
package com.intellij.openapi.vfs

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface VirtualFileCustomDataProvider<T : Any> {
  val id: String
  fun getValue(project: Project, file: VirtualFile): T?
  fun serializeValue(value: T): String

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<VirtualFileCustomDataProvider<*>>("com.intellij.virtualFileCustomDataProvider")
  }
}
