/*
 * Starts in-process listening for clients of one project. A ConfirmationManager for that project
 * decides who may join and sets up the sessions of accepted clients.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.b.b.O.C
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Job

/** The host user's side of clients joining a project: opens connections and confirms who connects. */
internal class RemoteSessionHandler(session: ClientProjectSession) : BaseSessionHandler(session) {
  val confirmationManager = ConfirmationManager(session.project)

  override fun getConnectionManager(): ConfirmationManager = confirmationManager

  /** Connects with [options] for [lifetime]; each client that then connects is confirmed and its session set up. */
  fun listen(lifetime: Lifetime, name: String, options: C, persistent: Boolean): Job =
    lifetime.launch(block = ConnectionSpanJob(lifetime, TransportType.IN_PROCESS, name, getConnectionManager(), persistent, options))
}
