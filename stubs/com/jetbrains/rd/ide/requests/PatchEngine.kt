// Stand-in for the host's patch engine: nested sessions that collect a client's model changes into one patch.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import kotlinx.coroutines.CompletableDeferred

class ChangeScope {
  internal val changes = ArrayList<RdPatchItem>()
  fun pushChange(item: RdPatchItem) { changes.add(item) }
}

/** One open session; [awaitCompleted] returns once it is closed. */
class PatchSession(val name: String, val sendOnClose: Boolean, val clientSession: ClientAppSession?) {
  val changeScope = ChangeScope()
  private val completed = CompletableDeferred<Unit>()

  fun buildPatchAndClear(): RdPatch = RdPatch(changeScope.changes.toList()).also { changeScope.changes.clear() }
  suspend fun awaitCompleted() = completed.await()
  internal fun complete() { completed.complete(Unit) }
}

class SessionToken internal constructor(val session: PatchSession, private val engine: PatchEngine) : AutoCloseable {
  override fun close() = engine.close(session)
}

/** [send] gets the patch of each closed session opened with `sendOnClose`, if it holds changes. */
abstract class PatchEngine(private val send: (RdPatch) -> Unit) {
  protected val sessions = ArrayDeque<PatchSession>()

  val hasActivePatch: Boolean get() = sessions.isNotEmpty()
  val currentChangeScope: ChangeScope get() = checkNotNull(sessions.lastOrNull()) { "no active patch" }.changeScope

  fun softAssertThereIsNoActivePatch(message: String) {
    if (hasActivePatch) Logger.getInstance(PatchEngine::class.java).warn(message)
  }

  fun openAccumulatingSession(sendOnClose: Boolean, name: String, session: ClientAppSession? = null): SessionToken =
    SessionToken(PatchSession(name, sendOnClose, session).also { sessions.addLast(it) }, this)

  fun closeCurrentSession(reason: String) {
    close(checkNotNull(sessions.lastOrNull()) { "no session to close: $reason" })
  }

  internal fun close(session: PatchSession) {
    if (!sessions.remove(session)) return
    val patch = session.buildPatchAndClear()
    if (session.sendOnClose && patch.items.isNotEmpty()) send(patch)
    session.complete()
  }
}

class RdPatchEngine(send: (RdPatch) -> Unit) : PatchEngine(send) {
  val currentSession: PatchSession? get() = sessions.lastOrNull()
}
