/*
 * Holds three steps of opening a client session, meant to be called in this order. Opening ties
 * disposal to the lifetime and tells the listener. Delivering marks the solution as delivered.
 * Loading tells the listener the session is loaded, but only if the earlier state holds.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl

private val LOG = Logger.getInstance("#com.jetbrains.rdserver.connection.SessionStartup")

// The steps SessionStartup runs to open a client's session, in this order.

/** Opens the client's project session: it lives as long as [lifetime]. */
internal fun openClientSession(listener: RemoteClientSessionListener, lifetime: LifetimeDefinition,
                               projectSession: RemoteProjectSessionImpl) {
  // Disposal is tied to the lifetime, so disconnecting the client also frees its project session.
  lifetime.onTermination { projectSession.dispose() }
  LOG.info("client session opened: ${projectSession.clientId} in ${projectSession.project.name}")
  listener.projectSessionOpened(projectSession)
}

/** Hands the project's model to the client. */
internal fun deliverSolution(solution: Solution) {
  solution.delivered.set(true)
}

/** Tells the host that the client's project session is loaded, once its services are up. */
internal fun loadProjectSession(listener: RemoteClientSessionListener, lifetime: LifetimeDefinition,
                                projectSession: RemoteProjectSessionImpl, solution: Solution) {
  // Nothing is reported if the lifetime has already ended or the solution was never delivered.
  // Calling this before deliverSolution therefore notifies no one.
  if (lifetime.isNotAlive || !solution.delivered.value) return
  listener.projectSessionLoaded(projectSession)
}
