// Stand-in for the frontend (thin client): in process, on the same model objects as the backend. Each part
// answers the calls the backend makes of the client in one area, computed from its input and its own state.
package com.jetbrains.rd.frontend

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.Solution
import kotlin.reflect.KClass

class Frontend(val protocol: IProtocol, val solution: Solution) {
  private val parts = LinkedHashMap<KClass<*>, Any>()

  init {
    for (create in PARTS) create(this).let { parts[it::class] = it }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> part(cls: KClass<T>): T = parts[cls] as T

  companion object {
    /** The parts of the client, one an area. */
    private val PARTS: List<(Frontend) -> Any> = listOf(
      ::JbaFrontend,
      ::DiagnosticsFrontend,
      ::PortForwardingFrontend,
      ::SshAgentFrontend,
      ::EditorsFrontend,
      ::PopupFrontend,
    )
  }
}
