package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.registry.Registry

/** How a client is shown the debugger. */
object BackendDebuggerHost {
  /** Whether a remote client sees the host's debugger windows through lux instead of its own debugger UI. */
  fun useLuxDebugger(session: ClientAppSession): Boolean = session.isRemote && Registry.`is`("rdserver.debugger.lux")
}
