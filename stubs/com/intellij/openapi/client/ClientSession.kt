// Stand-in for the host platform's client sessions: each connected client has one application session and one
// session per open project, each with the client-level services plugin.xml declares (attribute `client`).
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.ServiceLevel
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientType { LOCAL, CONTROLLER, GUEST, FRONTEND }

enum class ClientKind {
  LOCAL, CONTROLLER, GUEST, OWNER, REMOTE, FRONTEND, ALL;

  fun matches(type: ClientType): Boolean = when (this) {
    LOCAL, OWNER -> type == ClientType.LOCAL
    CONTROLLER -> type == ClientType.CONTROLLER
    GUEST -> type == ClientType.GUEST
    FRONTEND -> type == ClientType.FRONTEND
    REMOTE -> type != ClientType.LOCAL
    ALL -> true
  }
}

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val type: ClientType
  val name: String get() = clientId.value
  val isLocal: Boolean get() = type == ClientType.LOCAL
  val isRemote: Boolean get() = !isLocal
  val isOwner: Boolean get() = isLocal
  val isController: Boolean get() = type == ClientType.CONTROLLER
  val isGuest: Boolean get() = type == ClientType.GUEST
}

interface ClientAppSession : ClientSession {
  val projectSessions: List<ClientProjectSession>
}

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

private fun kindMatcher(type: ClientType): (String) -> Boolean = { client ->
  ClientKind.entries.firstOrNull { it.name.equals(client, ignoreCase = true) }?.matches(type) ?: false
}

open class ClientAppSessionImpl(final override val clientId: ClientId, final override val type: ClientType)
  : ComponentManagerImpl(ServiceLevel.CLIENT_APP, kindMatcher(type)), ClientAppSession {
  override val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()
  override fun injectables(): List<Any> = listOf(ApplicationManager.getApplication())
  override fun toString() = "ClientAppSession($clientId, $type)"
}

open class ClientProjectSessionImpl(final override val project: Project, final override val appSession: ClientAppSession)
  : ComponentManagerImpl(ServiceLevel.CLIENT_PROJECT, kindMatcher(appSession.type)), ClientProjectSession {
  override val clientId: ClientId get() = appSession.clientId
  override val type: ClientType get() = appSession.type
  override fun injectables(): List<Any> = listOf(project, appSession, ApplicationManager.getApplication())
  override fun toString() = "ClientProjectSession($clientId, ${project.name})"
}

/** Keeps the sessions of the connected clients; the local (owner) session always exists. */
class ClientSessionsManager {
  companion object {
    private val appSessions = CopyOnWriteArrayList<ClientAppSession>()
    private val localAppSession by lazy { ClientAppSessionImpl(ClientId.localId, ClientType.LOCAL) }

    @JvmStatic fun getAppSession(clientId: ClientId = ClientId.current): ClientAppSession? =
      (listOf(localAppSession) + appSessions).firstOrNull { it.clientId == clientId }

    @JvmStatic fun getAppSessions(kind: ClientKind): List<ClientAppSession> =
      (listOf(localAppSession) + appSessions).filter { kind.matches(it.type) }

    @JvmStatic fun getProjectSession(project: Project, clientId: ClientId = ClientId.current): ClientProjectSession? =
      getAppSession(clientId)?.projectSessions?.firstOrNull { it.project == project }
        ?: if (clientId == ClientId.localId) localProjectSession(project) else null

    @JvmStatic fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
      getAppSessions(kind).mapNotNull { getProjectSession(project, it.clientId) }

    private fun localProjectSession(project: Project): ClientProjectSession =
      localAppSession.projectSessions.firstOrNull { it.project == project }
        ?: ClientProjectSessionImpl(project, localAppSession).also { localAppSession.projectSessions.add(it) }

    /** The host registers a connected client's session, and removes it when the session is disposed. */
    fun register(session: ClientAppSession) { appSessions.add(session) }
    fun unregister(session: ClientAppSession) { appSessions.remove(session) }
  }
}

object ClientSessionsUtil {
  @JvmStatic fun forEachSession(application: Application?, kind: ClientKind, action: (ClientAppSession) -> Unit) =
    ClientSessionsManager.getAppSessions(kind).forEach(action)
}

val Application.currentSession: ClientAppSession get() = ClientSessionsManager.getAppSession()!!
val Project.currentSession: ClientProjectSession get() = ClientSessionsManager.getProjectSession(this)!!

inline fun <reified T : Any> ClientSession.service(): T = getService(T::class.java)
