// Stand-in for the host platform's ClientId: which client the current code works for, kept in a thread local
// and carried by coroutine contexts.
package com.intellij.codeWithMe

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    internal val currentId = ThreadLocal<ClientId?>()

    val localId = ClientId("Host")

    @JvmStatic val current: ClientId get() = currentId.get() ?: localId

    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val old = currentId.get()
      currentId.set(clientId)
      try { return action() } finally { currentId.set(old) }
    }

    fun coroutineContext(): CoroutineContext = current.asContextElement()
  }
}

fun ClientId.asContextElement(): CoroutineContext = ClientIdElement(this)

private class ClientIdElement(val id: ClientId) : ThreadContextElement<ClientId?> {
  companion object Key : CoroutineContext.Key<ClientIdElement>
  override val key: CoroutineContext.Key<*> get() = Key
  override fun updateThreadContext(context: CoroutineContext): ClientId? =
    ClientId.currentId.get().also { ClientId.currentId.set(id) }
  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) = ClientId.currentId.set(oldState)
}
