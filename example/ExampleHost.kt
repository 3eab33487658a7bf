// The example host: does the host's part of starting the plug-in, opens the project folder given on the command
// line, starts listening for clients on the local session's RemoteSessionHandler, opens one remote client session
// through the project's own session classes, starts its services, prints what it opened, and ends. The listening
// and SessionStartup stop at their hidden strings, so the steps they would run are run here through the same
// project functions.
package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.client.service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.split.connection.b.b.O.C
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.frontend.Frontend
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection.RemoteSessionHandler
import com.jetbrains.rdserver.connection.deliverSolution
import com.jetbrains.rdserver.connection.loadProjectSession
import com.jetbrains.rdserver.connection.openClientSession
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.system.exitProcess

/** A connected client: its project session, the frontend stand-in on its models, and its connection lifetime. */
class ConnectedClient(val session: RemoteProjectSessionImpl, val frontend: Frontend, val lifetime: LifetimeDefinition) {
  /**
   * Terminating this lifetime runs what was registered on it, including the project session's
   * dispose that openClientSession added.
   */
  fun disconnect() = lifetime.terminate()
}

/** Opens a remote client's session in [project], as SessionStartup does once a client is accepted. */
fun connectClient(project: Project, name: String, type: ClientType = ClientType.GUEST,
                  listener: RemoteClientSessionListener = object : RemoteClientSessionListener {}): ConnectedClient {
  // A single lifetime carries the protocol and the session, so one disconnect ends both.
  val lifetime = LifetimeDefinition()
  val protocol = IProtocol(name, lifetime)
  val solution = Solution(project.name)
  val frontend = Frontend(protocol, solution)
  // The constructor registers this app session with ClientSessionsManager.
  val appSession = RemoteAppSessionImpl(ClientId(name), type, protocol)
  // The constructor adds this project session to the app session's list of project sessions.
  val projectSession = RemoteProjectSessionImpl(project, appSession, solution)
  // Opening must come before loading, since it ties disposal to the lifetime and tells the
  // listener the session is open.
  openClientSession(listener, lifetime, projectSession)
  service<PerClientProtocolExtListenerManager>().startDeliveringMessages(projectSession, solution)
  // loadProjectSession reports nothing unless the solution has been delivered first.
  deliverSolution(solution)
  // runBlocking holds this thread until the app-level and project-level services have been
  // preloaded.
  runBlocking { projectSession.preloadServices(this) }
  // The listener hears that the session is loaded only if the lifetime is still alive at this
  // point.
  loadProjectSession(listener, lifetime, projectSession, solution)
  return ConnectedClient(projectSession, frontend, lifetime)
}

/**
 * Opens the project in the first argument's folder, or the working directory when no argument is
 * given. It then tries to listen, opens one guest session, and closes everything again in reverse
 * order.
 */
fun main(args: Array<String>) {
  val folder = Path.of(args.firstOrNull() ?: ".")
  val project = ProjectManager.openProject(folder)
  println("opened project ${project.name} at ${project.basePath}")
  val listening = LifetimeDefinition()
  // The !! throws if the project has no local project session.
  val handler = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!.service<RemoteSessionHandler>()
  // ConnectionSpanJob stops at its hidden strings: print where, and go on with the steps it would lead to
  runCatching { runBlocking { handler.listen(listening, project.name, C(), persistent = false).join() } }
    .onFailure { e ->
      val stop = e.cause ?: e
      // Prints the cause of the failure, or the failure itself when it has no cause, together with
      // its first stack frame from the rdserver packages.
      println("listening for clients stopped at ${stop.stackTrace.first { it.className.startsWith("com.jetbrains.rdserver") }}: $stop")
    }
  // Only projectSessionLoaded is overridden, so the one line printed comes from
  // loadProjectSession.
  val client = connectClient(project, "guest-1", listener = object : RemoteClientSessionListener {
    override fun projectSessionLoaded(session: RemoteProjectSessionImpl) = println("client ${session.clientId} loaded ${session.project.name}")
  })
  println("client session ${client.session.clientId} (${client.session.type}) started its services")
  // The client is disconnected first, then listening stops, then the project is closed, so no
  // session outlives its project.
  client.disconnect()
  listening.terminate()
  ProjectManager.closeProject(project)
  println("closed")
  // The process exits with status 0 once the project is closed.
  exitProcess(0)
}
