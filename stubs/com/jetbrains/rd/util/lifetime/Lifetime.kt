// Stand-in for the protocol framework's lifetimes (com.jetbrains.rd.util.lifetime): nested lifetimes
// that run their termination actions in reverse order and can host a coroutine scope.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

sealed class Lifetime {
  abstract val isAlive: Boolean
  val isNotAlive: Boolean get() = !isAlive
  val lifetime: Lifetime get() = this

  abstract fun onTerminationIfAlive(action: () -> Unit): Boolean

  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTermination(closeable: AutoCloseable) = onTermination { closeable.close() }

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (isNotAlive) return null
    val result = opening()
    if (!onTerminationIfAlive(terminationAction)) terminationAction()
    return result
  }

  fun intersect(other: Lifetime): Lifetime {
    val definition = LifetimeDefinition(this)
    other.onTermination { definition.terminate() }
    return definition
  }

  val coroutineScope: CoroutineScope
    get() = (this as? LifetimeDefinition)?.scope ?: CoroutineScope(Dispatchers.Default)

  fun launch(context: CoroutineContext = EmptyCoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT,
             block: suspend CoroutineScope.() -> Unit): Job = coroutineScope.launch(context, start, block)

  companion object {
    val Eternal: Lifetime = LifetimeDefinition()
  }
}

/** The imported form of [Lifetime.isAlive]. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val Lifetime.isAlive: Boolean get() = isAlive

/** The imported form of [Lifetime.isNotAlive]. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val Lifetime.isNotAlive: Boolean get() = isNotAlive

/** The imported form of [Lifetime.intersect]. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun Lifetime.intersect(other: Lifetime): Lifetime = intersect(other)

class LifetimeDefinition() : Lifetime() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile private var alive = true
  private var scopeCache: CoroutineScope? = null

  constructor(parent: Lifetime) : this() {
    if (!parent.onTerminationIfAlive { terminate() }) alive = false
  }

  override val isAlive: Boolean get() = alive

  internal val scope: CoroutineScope
    @Synchronized get() = scopeCache ?: CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope ->
      scopeCache = scope
      onTermination { scope.cancel() }
    }

  @Synchronized
  override fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (!alive) return false
    actions.add(action)
    return true
  }

  fun terminate(): Boolean {
    val toRun = synchronized(this) {
      if (!alive) return false
      alive = false
      actions.toList().asReversed().also { actions.clear() }
    }
    // An exception from one action stops the actions after it, and they never run because the list
    // is already cleared; rd's lifetimes log such an exception and go on with the rest.
    toRun.forEach { it() }
    return true
  }
}
