// Stand-in for the host platform's message bus: topics keyed by listener interface; a publisher forwards each
// call to every subscriber and to the listeners plugin.xml declares for the topic.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  companion object {
    @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
  }
}

class MessageBus(private val declaredListeners: (Class<*>) -> List<Any> = { emptyList() }) {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)
  fun connect(parent: Disposable): MessageBusConnection = connect().also { Disposer.register(parent, it) }

  internal fun add(entry: Pair<Topic<*>, Any>) = subscribers.add(entry)
  internal fun remove(entry: Pair<Topic<*>, Any>) = subscribers.remove(entry)

  // This builds a new proxy on every call, while the platform's bus hands back one cached
  // publisher for each topic.
  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance when (method.name) {
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        else -> topic.displayName
      }
      val handlers = declaredListeners(topic.listenerClass) + subscribers.filter { it.first == topic }.map { it.second }
      for (handler in handlers) {
        // A handler's exception ends delivery here, so later handlers miss the call, whereas the
        // platform's bus still reaches the others.
        try { method.invoke(handler, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
      }
      null
    } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val entries = ArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    val entry = topic to handler
    entries.add(entry)
    bus.add(entry)
  }

  fun disconnect() = dispose()

  override fun dispose() {
    entries.forEach { bus.remove(it) }
    entries.clear()
  }
}
