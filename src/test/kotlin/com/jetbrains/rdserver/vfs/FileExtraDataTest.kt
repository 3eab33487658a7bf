/*
 * Checks that binding a file for a client sends data from the registered
 * VirtualFileCustomDataProviders through virtualFilesExtrasModel.sendExtraData. The data goes once
 * per file, under the id the binding returned, and binding the same path again returns that same
 * id.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.*
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rdserver.example.connectClient
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class FileExtraDataTest {
  private val provider = object : VirtualFileCustomDataProvider<Int> {
    override val id = "size"
    // Only a.txt has a value; for any other file the provider returns null.
    override fun getValue(project: Project, file: VirtualFile) = if (file.name == "a.txt") 42 else null
    override fun serializeValue(value: Int) = "{\"size\":$value}"
  }

  @Test
  fun `a bound file's provider data reaches its client's project once, under a stable id`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    val client = connectClient(project, "vfs-guest")
    val sent = mutableListOf<VirtualFileExtraDataHolder>()
    client.frontend.solution.virtualFilesExtrasModel.sendExtraData.advise(client.lifetime) { sent += it }
    val parent = Disposable {}
    VirtualFileCustomDataProvider.EP_NAME.registerExtension(provider, parent)
    try {
      val a = VirtualFile(dir.resolve("a.txt"))
      val id = a.bind(client.session.appSession)
      // b.txt has no value, so binding it sends nothing but still yields an id of its own.
      val bId = VirtualFile(dir.resolve("b.txt")).bind(client.session)
      assertEquals(listOf(VirtualFileExtraDataHolder("size", id, "{\"size\":42}")), sent)
      assertNotEquals(id, bId)
      // A new VirtualFile for the same path, and the session in place of the app session, give the
      // same id and send nothing more.
      assertEquals(id, VirtualFile(dir.resolve("a.txt")).bind(client.session))
      assertEquals(id, a.bind(client.session))
      assertEquals(1, sent.size)
    } finally {
      Disposer.dispose(parent)
      client.disconnect()
      ProjectManager.closeProject(project)
    }
  }
}
