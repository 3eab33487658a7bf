/*
 * Shows how LuxHostService hands registered windows to client connections. A window is registered
 * with a lifetime, a check of whether it is bound and a bind function. FakeWindow records the
 * connection it is bound to and clears it when that connection's lifetime ends, as an adapter
 * would. Shown windows bind to the first client's connection and move to another when it leaves,
 * and a component counts as under direct transfer only while its window is registered and bound.
 */
package com.jetbrains.rdserver.lux

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.example.ConnectedClient
import com.jetbrains.rdserver.example.connectClient
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JPanel

class LuxHostServiceTest {
  /** A window stand-in bound the way an adapter binds: until the connection goes. */
  private class FakeWindow(visible: Boolean) : JPanel() {
    var boundTo: LuxHostConnection? = null
    init { isVisible = visible }
    fun bind(c: LuxHostConnection) { boundTo = c; c.lifetime.onTermination { boundTo = null } }
  }

  private val service = LuxHostService.getInstance()
  /**
   * A client's connection is the LuxHostConnection service of its app session.
   */
  private val ConnectedClient.connection get() = session.appSession.getService(LuxHostConnection::class.java)

  private fun register(lifetime: LifetimeDefinition, window: FakeWindow) =
    service.register(lifetime, window, { window.boundTo != null }, window::bind)

  @Test
  fun `a client's connection takes the shown windows and hands them on when it goes`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    val windows = LifetimeDefinition()
    val shown = FakeWindow(true).also { register(windows, it) }
    val hidden = FakeWindow(false).also { register(windows, it) }
    val first = connectClient(project, "lux-1")
    assertSame(first.connection, shown.boundTo)
    // A hidden window stays unbound even with a client connected.
    assertNull(hidden.boundTo)
    val second = connectClient(project, "lux-2")
    // A second client does not take the window from the first.
    assertSame(first.connection, shown.boundTo)
    // The first client leaves while the second's id is current, and the window moves to the
    // second's connection.
    ClientId.withClientId(second.session.clientId) { first.disconnect() }
    assertSame(second.connection, shown.boundTo)
    second.disconnect()
    // With no clients left, the window must be bound to whatever currentConnection now gives.
    assertSame(service.currentConnection(), shown.boundTo)
    // Ending the shared registration lifetime unregisters both windows.
    windows.terminate()
    ProjectManager.closeProject(project)
  }

  @Test
  fun `the current client's connection is chosen, else the first`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    val first = connectClient(project, "lux-3")
    val second = connectClient(project, "lux-4")
    assertSame(second.connection, ClientId.withClientId(second.session.clientId) { service.currentConnection() })
    // An id that belongs to no client falls back to a connection other than the second's, the
    // first one.
    assertNotSame(second.connection, ClientId.withClientId(ClientId("nobody")) { service.currentConnection() })
    first.disconnect()
    second.disconnect()
    ProjectManager.closeProject(project)
  }

  @Test
  fun `a component is under direct transfer while its window is registered and bound`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    val window = FakeWindow(true)
    val button = JButton().also { window.add(JPanel().apply { add(it) }) }
    val registration = LifetimeDefinition().also { register(it, window) }
    assertFalse(button.isUnderDirectTransfer())
    val client = connectClient(project, "lux-5")
    assertTrue(button.isUnderDirectTransfer())
    // A button outside any registered window is never under direct transfer.
    assertFalse(JButton().isUnderDirectTransfer())
    registration.terminate()
    // Once the registration ends the button stops counting, though the client is still connected.
    assertFalse(button.isUnderDirectTransfer())
    client.disconnect()
    ProjectManager.closeProject(project)
  }
}
