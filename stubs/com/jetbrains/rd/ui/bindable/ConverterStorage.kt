// Stand-in for the platform's per-client store of components shown to the client, by the data id of their model.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Key
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ConverterStorage {
  private val components = ConcurrentHashMap<Int, Component>()

  /** Keeps [component] as the one of [model] while [lifetime] lives, giving the model a data id if it has none. */
  fun storeComponent(component: Component, model: BeControl, lifetime: Lifetime) {
    val id = model.dataId.valueOrNull ?: nextId.incrementAndGet().also { model.dataId.set(it) }
    components[id] = component
    lifetime.onTermination { components.remove(id, component) }
  }

  fun tryGetComponentByDataId(id: Int): Any? = components[id]

  companion object {
    private val KEY = Key.create<ConverterStorage>("ConverterStorage")
    private val nextId = AtomicInteger()

    @JvmStatic fun getInstance(session: ClientAppSession): ConverterStorage = synchronized(session) {
      session.getUserData(KEY) ?: ConverterStorage().also { session.putUserData(KEY, it) }
    }

    @JvmStatic fun getComponentId(component: Component, session: ClientAppSession): Int? =
      getInstance(session).components.entries.firstOrNull { it.value === component }?.key
  }
}
