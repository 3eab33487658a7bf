/*
 * Decides whether a connecting client may join and, for accepted clients, builds their app and
 * project sessions and runs their startup. Incoming wires are grouped by session id into
 * ClientSession2 objects held in a concurrent map. Each session's lifetime is kept under the same
 * id, so that onSessionTerminated can end it. A decision is written into a future, either at once
 * or after a dialog on the UI thread. setupConnection sends the status back over the wire and, on
 * acceptance, queues startup on the given scheduler.
 */
package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.b.b.O.F
import com.intellij.platform.split.connection.b.g
import com.intellij.platform.split.connection.b.w
import com.intellij.util.application
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import com.jetbrains.rdserver.session.ClientSession2
import com.jetbrains.rdserver.session.ConnectionState
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * Confirms the clients that connect to [project] and sets up the sessions of those accepted. A controller is
 * accepted without asking; a guest needs the [password] if one is set, a place under [guestLimit], and the yes
 * of the host's user.
 */
class ConfirmationManager(
  private val project: Project,
  private val listener: RemoteClientSessionListener = object : RemoteClientSessionListener {},
) {
  // Volatile, so a value set from another thread is seen by the next check. Null means no password
  // is asked for.
  @Volatile var password: String? = null
  // The default of Int.MAX_VALUE sets no practical limit on guests.
  @Volatile var guestLimit: Int = Int.MAX_VALUE

  private val sessions = ConcurrentHashMap<String, ClientSession2>()
  private val sessionLifetimes = ConcurrentHashMap<String, LifetimeDefinition>()

  fun askForConfirmationIfNeeded(sessionId: String, descriptor: ConnectionDescriptor, wire: w,
                                 result: CompletableFuture<ConnectionState>) {
    ConnectionLog.getLogger().info("${descriptor.clientName} (${descriptor.type}) asks to join, session $sessionId, $wire")
    // The checks run in order, so a controller skips both the password and the limit, and a wrong
    // password is reported before a full session count. For example, with guestLimit 2 and two
    // guest app sessions open, a third guest gets GUEST_LIMIT_REACHED, because 2 >= 2.
    when {
      descriptor.type == ClientType.CONTROLLER -> result.complete(ConnectionState.ACCEPTED)
      // The password is compared only when one is set. A guest that gives null while a password is
      // set is refused.
      password != null && descriptor.password != password -> result.complete(ConnectionState.PASSWORD_REQUIRED)
      ClientSessionsManager.getAppSessions(ClientKind.GUEST).size >= guestLimit ->
        result.complete(ConnectionState.GUEST_LIMIT_REACHED)
      else -> application.invokeLater {
        val answer = Messages.showYesNoDialog(project, "Allow ${descriptor.clientName} to join ${project.name}?",
                                              "Client Connecting", null)
        // Any answer other than YES, including closing the dialog, counts as a decline.
        result.complete(if (answer == Messages.YES) ConnectionState.ACCEPTED else ConnectionState.USER_DECLINED)
      }
    }
  }

  /**
   * Hands each wire that connects to [result] to the client session of its session id, sends the wire its
   * status, and sets up the session once accepted. A connection that is not [persistent] ends with such a session.
   */
  fun setupConnection(lifetime: Lifetime, result: F, scheduler: IScheduler, persistent: Boolean) {
    // Wires are accepted for as long as the lifetime lives. Each wire carries what the client says
    // of itself, and that is copied into a descriptor.
    result.accept(lifetime) { wire ->
      val descriptor = ConnectionDescriptor(wire.sessionId, wire.clientName, wire.type, wire.password)
      // A second wire with the same session id joins the existing ClientSession2 instead of
      // creating another one.
      val session = sessions.computeIfAbsent(descriptor.sessionId) { ClientSession2(this, descriptor, result.secured) }
      session.attachWire(wire, descriptor).thenAccept { status ->
        wire.status.complete(status)
        // Only an ACCEPTED status leads to startup. Startup is queued on the scheduler, not run in
        // this callback.
        if (status == g.ACCEPTED) scheduler.queue { startSession(lifetime, session, result, persistent) }
      }
    }
  }

  private fun startSession(lifetime: Lifetime, session: ClientSession2, connection: F, persistent: Boolean) {
    // The session lifetime is nested in the connection lifetime, so ending the connection also
    // ends every session started on it.
    val sessionLifetime = lifetime.createNested()
    sessionLifetimes[session.sessionId] = sessionLifetime
    // Ending the session terminates the ClientSession2. When the connection is not persistent, it
    // also ends the whole connection, so such a connection serves a single session.
    sessionLifetime.onTermination {
      session.terminate()
      if (!persistent) connection.lifetime.terminate()
    }
    val solution = Solution(project.name)
    // The client id is taken from the session id, and the protocol lives exactly as long as the
    // session lifetime.
    val appSession = RemoteAppSessionImpl(ClientId(session.sessionId), session.descriptor.type,
                                          IProtocol(session.clientName, sessionLifetime))
    val projectSession = RemoteProjectSessionImpl(project, appSession, solution)
    // Startup runs in a coroutine of the session lifetime, so it is cancelled if the session ends
    // first.
    sessionLifetime.launch {
      val startup = SessionStartup(appSession, service<PerClientProtocolExtListenerManager>(), projectSession, solution,
                                   listener, sessionLifetime)
      with(startup) { run() }
    }
  }

  fun onSessionTerminated(session: ClientSession2) {
    // The two-argument remove deletes the entry only while it still maps to this session, so a
    // newer session under the same id is kept.
    sessions.remove(session.sessionId, session)
    sessionLifetimes.remove(session.sessionId)?.terminate()
  }
}
