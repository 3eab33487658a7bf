/*
 * Checks fetching a client's logs: the fake frontend is given three bytes of logs, the host
 * requests the log, and getLogsFromClientStep must produce a file holding exactly those bytes.
 * JUnit builds a fresh project, client and host in the fields for each test; teardown disconnects
 * and closes.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.frontend.DiagnosticsFrontend
import com.jetbrains.rdserver.example.connectClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class BackendDiagnosticsHostTest {
  private val project = ProjectManager.openProject(Files.createTempDirectory("diagnostics"))
  private val client = connectClient(project, "al")
  private val session = client.session.appSession
  private val host = BackendDiagnosticsHost.getInstance(session)

  @AfterEach
  fun tearDown() {
    client.disconnect()
    ProjectManager.closeProject(project)
  }

  @Test
  fun `the backend gets a client's logs as the file the client sends`() = runBlocking {
    client.frontend.part(DiagnosticsFrontend::class).logs = byteArrayOf(1, 2, 3)
    val request = host.getLog()!!
    val file = getLogsFromClientStep(request, session.name, session)
    assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
  }
}
