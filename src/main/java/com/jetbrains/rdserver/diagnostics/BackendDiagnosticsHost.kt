/*
 * Binds the diagnostics model of a client's protocol. Requests for backend logs run with the
 * client's id in context, fingerprint requests are answered directly, and getLog sends the request
 * the other way, to the client.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.service
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rdserver.core.getProtocol
import kotlinx.coroutines.withContext

/** Answers a client's requests for the backend's logs and the project's fingerprints, and asks it for its own logs. */
class BackendDiagnosticsHost(private val session: ClientAppSession) {
  private val model = session.getProtocol().diagnosticsModel

  init {
    // The client id is put into the coroutine context, so work done for this request is attributed
    // to the client that asked.
    model.getBackendLogs.setSuspend { _, projectId -> withContext(session.clientId.asContextElement()) { getLogsFromBackend(projectId, session) } }
    model.getFingerprints.set { getFingerprints() }
  }

  /** Asks the client for its logs; the answer names the file the client sends. */
  suspend fun getLog(): LogFileData? = model.getClientLogs.startSuspending(Unit)

  companion object {
    fun getInstance(session: ClientAppSession): BackendDiagnosticsHost = session.service()
  }
}
