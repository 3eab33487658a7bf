/*
 * The engine fires every patch it builds on the client's editors model. For an undo request, the
 * host finds the session's project by its rd project id and opens an accumulating patch session.
 * BackendUndoManager then handles the request inside that session under the client's id, and the
 * host answers with the patch the session collected.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.service
import com.intellij.openapi.command.undo.UndoManager
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.RdAbstractUndoRequest
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.editorsModel
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.undo.BackendUndoManager
import kotlinx.coroutines.CoroutineScope

/** The patch engine of one client: patches of closed sessions go to the client; its undo requests are run here. */
class BackendPatchEngineHost(private val session: ClientAppSession, val scope: CoroutineScope) {
  private val model = session.getProtocol().editorsModel
  val engine = RdPatchEngine { model.patches.fire(it) }

  init {
    // Runs synchronously and wraps the patch in a finished task; an exception thrown while
    // handling leaves the handler.
    model.undoRequest.set { _, request -> RdTask.fromResult(ClientId.withClientId(session.clientId) { handleUndoRequest(request) }) }
  }

  private fun handleUndoRequest(request: RdAbstractUndoRequest): RdPatch {
    val project = session.projectSessions.map { it.project }.firstOrNull { it.getOrCreateRdProjectId() == request.projectId }
                  ?: throw IllegalArgumentException("no project ${request.projectId} for ${session.clientId}")
    val undoManager = UndoManager.getInstance(project) as BackendUndoManager
    return engine.openAccumulatingSession(false, "undo request", session).use { token ->
      undoManager.frontendRequestExecutionStarted()
      // finally keeps the manager's started and finished calls paired even when handling throws.
      try {
        undoManager.handleFrontendRequest(RequestExecutionContext(session), token.session.changeScope, request)
      }
      finally {
        undoManager.frontendRequestExecutionFinished()
      }
      // Built before the token closes; it also clears the collected changes.
      token.session.buildPatchAndClear()
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendPatchEngineHost = session.service()
  }
}

val ClientAppSession.engine: PatchEngine get() = BackendPatchEngineHost.getInstance(this).engine
