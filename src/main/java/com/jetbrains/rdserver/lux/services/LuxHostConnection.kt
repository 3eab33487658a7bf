/*
 * Registers itself with LuxHostService when constructed; disposing it ends its lifetime, which
 * removes it from the service and moves its windows to another connection. bindAdapter puts a
 * window's panel into the client's lux model and returns a painter that reports flushes to an
 * alarm.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.luxModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxGraphicsAdapter
import com.jetbrains.rdserver.lux.util.LuxFlushAwareAlarm

/** A remote client's lux connection: the windows bound to it appear as panels in the client's lux model. */
class LuxHostConnection(val session: ClientAppSession) : Disposable {
  val lifetime = LifetimeDefinition()

  init {
    LuxHostService.getInstance().addConnection(this)
  }

  /** Shows the adapter's panel on the client for [bindingLifetime]; returns what paints it. */
  fun bindAdapter(bindingLifetime: LifetimeDefinition, adapter: LuxComponentAdapter, model: LxPanel): LuxGraphicsAdapter {
    val panels = session.getProtocol().luxModel.panels
    // bracketIfAlive adds the panel only while the binding is alive and removes it when the
    // binding ends, so a panel never outlives its binding.
    bindingLifetime.bracketIfAlive({ panels[adapter.luxId] = model }, { panels.remove(adapter.luxId) })
    val alarm = LuxFlushAwareAlarm(adapter)
    // The alarm is disposed with the binding, not with the connection.
    bindingLifetime.onTermination { Disposer.dispose(alarm) }
    return LuxGraphicsAdapter(this, adapter.window, alarm::notifyFlush)
  }

  override fun dispose() {
    lifetime.terminate()
  }

  override fun toString() = "LuxHostConnection(${session.clientId})"
}
