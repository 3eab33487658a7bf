/*
 * Covers the connection confirmation flow. Each ask passes a connection descriptor and a w, both
 * for session s1 and user bob, to askForConfirmationIfNeeded, then waits on the future it
 * completes. The host user's reply is stubbed through Messages.answer and reset to NO after every
 * test. Cases cover controllers, guests answered yes or no, a guest password and a guest limit
 * that frees up when a guest leaves.
 */
package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.b.w
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.session.ConnectionState
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class ConfirmationManagerTest {
  @TempDir lateinit var dir: Path
  /**
   * Created lazily so the project opens only after JUnit has injected dir; a plain initialiser
   * would run before injection.
   */
  private val manager by lazy { ConfirmationManager(ProjectManager.openProject(dir)) }

  @AfterEach fun reset() { Messages.answer = Messages.NO }

  private fun ask(type: ClientType = ClientType.GUEST, password: String? = null): ConnectionState {
    val result = CompletableFuture<ConnectionState>()
    manager.askForConfirmationIfNeeded("s1", ConnectionDescriptor("s1", "bob", type, password), w("s1", "bob", type, password), result)
    // The timeout turns a manager that never completes the future into a failure after ten seconds
    // instead of a hang.
    return result.get(10, TimeUnit.SECONDS)
  }

  @Test fun `a controller is accepted without asking, a guest by the host user's answer`() {
    Messages.answer = Messages.NO
    assertEquals(ConnectionState.ACCEPTED, ask(ClientType.CONTROLLER))
    assertEquals(ConnectionState.USER_DECLINED, ask())
    Messages.answer = Messages.YES
    assertEquals(ConnectionState.ACCEPTED, ask())
  }

  @Test fun `a guest without the password is stopped before the host user is asked`() {
    Messages.answer = Messages.YES
    manager.password = "secret"
    // A missing and a wrong password both give PASSWORD_REQUIRED though the answer is YES, while a
    // controller needs none.
    assertEquals(ConnectionState.PASSWORD_REQUIRED, ask())
    assertEquals(ConnectionState.PASSWORD_REQUIRED, ask(password = "guess"))
    assertEquals(ConnectionState.ACCEPTED, ask(password = "secret"))
    assertEquals(ConnectionState.ACCEPTED, ask(ClientType.CONTROLLER))
  }

  @Test fun `guests beyond the limit are stopped until one leaves`() {
    Messages.answer = Messages.YES
    // The limit is one more than the guests already present, so the single guest session made next
    // fills it.
    manager.guestLimit = ClientSessionsManager.getAppSessions(ClientKind.GUEST).size + 1
    val guest = LifetimeDefinition()
    // The session is only constructed and kept alive by its lifetime; the test counts on it being
    // seen as a guest until that lifetime ends.
    RemoteAppSessionImpl(ClientId("guest-limit"), ClientType.GUEST, IProtocol("guest-limit", guest))
    assertEquals(ConnectionState.GUEST_LIMIT_REACHED, ask())
    assertEquals(ConnectionState.ACCEPTED, ask(ClientType.CONTROLLER))
    guest.terminate()
    assertEquals(ConnectionState.ACCEPTED, ask())
  }
}
