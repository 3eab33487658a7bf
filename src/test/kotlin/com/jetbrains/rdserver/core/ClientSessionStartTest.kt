/*
 * Verifies a client session's service lifecycle: right after a client connects, its app session
 * already holds BackendEditorHost, and disconnecting disposes both sessions and that service and
 * removes the app session from the manager.
 */
package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.example.connectClient
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ClientSessionStartTest {
  @Test
  fun `a client session has the services plugin xml gives it, and closing it disposes them`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    val client = connectClient(project, "start-guest")
    val appSession = client.session.appSession

    // getServiceIfCreated never creates a service, so a non-null result shows it was made when the
    // session started.
    val preloaded = appSession.getServiceIfCreated(BackendEditorHost::class.java)
    assertNotNull(preloaded)

    client.disconnect()
    assertTrue(client.session.isDisposed && appSession.isDisposed)
    assertTrue(Disposer.isDisposed(preloaded!!))
    // Looking the client up by its id must find nothing once it has disconnected.
    assertNull(ClientSessionsManager.getAppSession(ClientId("start-guest")))
    ProjectManager.closeProject(project)
  }
}
