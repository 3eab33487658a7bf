/*
 * Watches AWT window and component events across the toolkit, giving each shown window a
 * LuxWindowAdapter and passing hides, moves, resizes and closes to it. Adapters register with an
 * id and binding callbacks. A new connection takes every visible unbound registration, and when a
 * connection ends, its windows go to the current or first remaining one. Disposal removes the
 * listener and then ends the lifetime, which ends every adapter made here.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxWindowAdapter
import java.awt.AWTEvent
import java.awt.Component
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.ComponentEvent
import java.awt.event.WindowEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps the lux adapters of the backend's windows and binds each shown one to a client's [LuxHostConnection].
 * It plays the window peers' part: a window gets a [LuxWindowAdapter] when first shown, and loses it when disposed.
 */
class LuxHostService : Disposable {
  /**
   * Holds only callbacks, so the service can ask whether a window is bound and bind it without
   * keeping the adapter.
   */
  private class Registration(val window: Component, val isBound: () -> Boolean, val bindTo: (LuxHostConnection) -> Unit)

  private val lifetime = LifetimeDefinition()
  private val nextId = AtomicInteger()
  private val registrations = ConcurrentHashMap<Int, Registration>()
  private val connections = CopyOnWriteArrayList<LuxHostConnection>()
  private val windowAdapters = ConcurrentHashMap<Window, LuxComponentAdapter>()

  private val peerListener = AWTEventListener { event -> onWindowEvent(event) }

  init {
    Toolkit.getDefaultToolkit().addAWTEventListener(peerListener, AWTEvent.WINDOW_EVENT_MASK or AWTEvent.COMPONENT_EVENT_MASK)
    // A listener sees only later events, so windows already showing get their adapters here.
    Window.getWindows().filter { it.isShowing }.forEach { adapterFor(it).setVisible(true) }
  }

  fun register(lifetime: LifetimeDefinition, adapter: LuxComponentAdapter): Int =
    register(lifetime, adapter.window, { adapter.isBound }, adapter::bindTo)

  internal fun register(lifetime: Lifetime, window: Component, isBound: () -> Boolean, bindTo: (LuxHostConnection) -> Unit): Int {
    val id = nextId.incrementAndGet()
    // The entry lasts only while the lifetime is alive; a dead lifetime leaves no entry, but an id
    // is still returned.
    lifetime.bracketIfAlive({ registrations[id] = Registration(window, isBound, bindTo) }, { registrations.remove(id) })
    return id
  }

  /** Binds the adapter to the current client's connection, or to the first one. */
  fun bindIfPossible(adapter: LuxComponentAdapter) {
    currentConnection()?.let(adapter::bindTo)
  }

  internal fun currentConnection(): LuxHostConnection? =
    connections.firstOrNull { it.session.clientId == ClientId.current } ?: connections.firstOrNull()

  /** A new connection takes the shown windows nobody mirrors; when it goes, they move to another connection. */
  internal fun addConnection(connection: LuxHostConnection) {
    // The ending connection is removed before rebinding, so currentConnection cannot pick it
    // again.
    connection.lifetime.bracketIfAlive({ connections.add(connection) }) {
      connections.remove(connection)
      currentConnection()?.let(::bindShown)
    }
    bindShown(connection)
  }

  private fun bindShown(connection: LuxHostConnection) {
    // Windows already bound to another connection stay with it; only visible unbound ones move.
    registrations.values.filter { it.window.isVisible && !it.isBound() }.forEach { it.bindTo(connection) }
  }

  /** Whether the component lies in a window bound to a connection. */
  internal fun isMirrored(component: Component): Boolean =
    generateSequence(component) { it.parent }.any { c -> registrations.values.any { it.window === c && it.isBound() } }

  private fun adapterFor(window: Window): LuxComponentAdapter = windowAdapters.getOrPut(window) {
    // The panel id is the window's class name and name joined by @. Ending the adapter drops the
    // map entry, so a later show makes a fresh adapter.
    LuxWindowAdapter(lifetime, LxPanel(window.javaClass.name + "@" + window.name), window).also { adapter ->
      adapter.lifetime.onTermination { windowAdapters.remove(window) }
    }
  }

  private fun onWindowEvent(event: AWTEvent) {
    // Events whose source is not a Window are ignored.
    val window = event.source as? Window ?: return
    when (event.id) {
      // Only SHOWN creates an adapter; the other events act on an existing one and do nothing for
      // unseen windows.
      ComponentEvent.COMPONENT_SHOWN -> adapterFor(window).setVisible(true)
      ComponentEvent.COMPONENT_HIDDEN -> windowAdapters[window]?.setVisible(false)
      ComponentEvent.COMPONENT_MOVED -> windowAdapters[window]?.sendPositionToClientIfNeeded()
      ComponentEvent.COMPONENT_RESIZED -> windowAdapters[window]?.sendSizeToClientIfNeeded(null)
      WindowEvent.WINDOW_CLOSED -> windowAdapters[window]?.dispose()
    }
  }

  override fun dispose() {
    Toolkit.getDefaultToolkit().removeAWTEventListener(peerListener)
    lifetime.terminate()
  }

  companion object {
    @JvmStatic fun getInstance(): LuxHostService = service()
  }
}
