/*
 * Keeps a concurrent set of protocols; a protocol leaves the set when its lifetime terminates.
 */
package com.jetbrains.rdserver.protocol

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rdserver.core.getProtocol
import java.util.concurrent.ConcurrentHashMap

/** Knows which clients' protocols deliver their per-client extension messages: those whose session is set up. */
class PerClientProtocolExtListenerManager {
  private val delivering = ConcurrentHashMap.newKeySet<IProtocol>()

  fun isDelivering(protocol: IProtocol): Boolean = protocol in delivering

  /** From now on, until the client disconnects, [session]'s protocol delivers the messages of its extensions. */
  fun startDeliveringMessages(session: ClientProjectSession, solution: Solution) {
    val protocol = session.appSession.getProtocol()
    // add returns false for a protocol already present, so repeated calls for one client register
    // only one termination handler.
    if (delivering.add(protocol)) protocol.lifetime.onTermination { delivering.remove(protocol) }
  }
}
