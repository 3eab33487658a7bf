/*
 * Tracks the active reasons for suppression, one per lifetime that ends it, and queues actions
 * while any reason is active.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.service
import com.jetbrains.rd.util.lifetime.Lifetime

/** Holds markup back from a client while any suppression is on; what was held back runs when the last one ends. */
class MarkupSuppressor {
  /**
   * Reasons are kept in a list, not a set. The same reason given twice counts twice, and each
   * ending lifetime removes one copy.
   */
  private val reasons = ArrayList<String>()
  private val pending = ArrayList<() -> Unit>()

  fun suppress(lifetime: Lifetime, reason: String) {
    synchronized(this) { reasons.add(reason) }
    lifetime.onTermination {
      val resumed = synchronized(this) {
        reasons.remove(reason)
        // Pending actions are taken and cleared under the lock and run outside it, so an action
        // can call back into this suppressor. For example, with two suppressions active, ending
        // the first leaves one reason and runs nothing. Ending the second then runs every queued
        // action.
        if (reasons.isEmpty()) pending.toList().also { pending.clear() } else emptyList()
      }
      resumed.forEach { it() }
    }
  }

  /** Runs [action] now, or when no suppression is left. */
  fun runWhenFree(action: () -> Unit) {
    // The check and the enqueue happen under one lock, so an action cannot be lost between the
    // check and the end of a suppression.
    val now = synchronized(this) { reasons.isEmpty().also { if (!it) pending.add(action) } }
    if (now) action()
  }
}

/** The markup suppressors of one client. */
class BackendMarkupSuppressors {
  val globalSuppressor = MarkupSuppressor()

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupSuppressors = session.service()
  }
}
