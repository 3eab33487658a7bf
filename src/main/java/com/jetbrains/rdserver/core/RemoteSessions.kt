/*
 * Binds client sessions to their protocol. An app session registers with ClientSessionsManager
 * when created and disposes itself when its protocol's lifetime ends, taking its project sessions
 * with it. A project session adds itself to its app session's list when created and removes itself
 * when disposed. The extension helpers at the end cast to these remote classes, so they work only
 * on sessions of those classes.
 */
package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.Solution
import kotlinx.coroutines.CoroutineScope

/** The application-level session of one remote client, bound to the client's protocol. */
class RemoteAppSessionImpl(clientId: ClientId, type: ClientType, val protocol: IProtocol)
  : ClientAppSessionImpl(clientId, type) {
  init {
    ClientSessionsManager.register(this)
    // Ending the protocol, for example on a disconnect, disposes this session without a separate
    // call.
    protocol.lifetime.onTermination { dispose() }
  }

  override fun dispose() {
    // This guard makes a repeated dispose a no-op. It is needed because the lifetime and other
    // callers can both reach this method.
    if (isDisposed) return
    // The list is copied first, because each project session removes itself from it while it
    // disposes.
    projectSessions.toList().forEach { it.dispose() }
    ClientSessionsManager.unregister(this)
    super.dispose()
  }
}

/** The session of one remote client in one project, bound to the project's protocol model. */
class RemoteProjectSessionImpl(project: Project, appSession: RemoteAppSessionImpl, val solution: Solution)
  : ClientProjectSessionImpl(project, appSession) {
  init {
    // The session joins its app session's list during construction, so the app session's dispose
    // reaches it.
    appSession.projectSessions.add(this)
  }

  /** Creates the services that plugin.xml marks for preloading, at the client's app and project level. */
  fun preloadServices(scope: CoroutineScope) {
    (appSession as RemoteAppSessionImpl).preloadDeclaredServices()
    // The app session's declared services are preloaded first, then the project session's own.
    preloadDeclaredServices()
  }

  override fun dispose() {
    if (isDisposed) return
    (appSession as ClientAppSessionImpl).projectSessions.remove(this)
    super.dispose()
  }
}

/** Told when a client's sessions open, so that the host can show them. */
interface RemoteClientSessionListener {
  fun projectSessionOpened(session: RemoteProjectSessionImpl) {}
  fun projectSessionLoaded(session: RemoteProjectSessionImpl) {}
}

/**
 * The cast throws ClassCastException for any session that is not a RemoteAppSessionImpl.
 */
fun ClientAppSession.getProtocol(): IProtocol = (this as RemoteAppSessionImpl).protocol

/**
 * The cast throws ClassCastException for any project session that is not remote.
 */
val ClientProjectSession.protocolModel: Solution get() = (this as RemoteProjectSessionImpl).solution
