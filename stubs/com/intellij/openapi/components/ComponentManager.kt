// Stand-in for the host platform's component managers: the application, each project and each client session
// hold a service container filled from META-INF/plugin.xml, a message bus and user data.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap

interface ComponentManager : UserDataHolder, Disposable {
  fun <T : Any> getService(serviceClass: Class<T>): T
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T?
  val messageBus: MessageBus
  val isDisposed: Boolean
}

interface ComponentManagerEx : ComponentManager {
  /**
   * Just calls getService, so creation blocks the caller, unlike the platform, which suspends.
   */
  suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T = getService(serviceClass)
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** Where a service lives: the application, a project, or one client's application or project session. */
enum class ServiceLevel { APP, PROJECT, CLIENT_APP, CLIENT_PROJECT }

/**
 * The service container of one component manager. [clientKind] is the kind of client session it belongs to
 * (null for the application and projects): services declared with a `client` attribute match it.
 */
abstract class ComponentManagerImpl(
  private val level: ServiceLevel,
  private val clientKind: (String) -> Boolean = { false },
) : UserDataHolderBase(), ComponentManagerEx {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val created = ArrayList<Any>()
  @Volatile private var disposed = false

  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override val messageBus = MessageBus { listenerClass -> PluginDescriptor.listeners(level, listenerClass, this) }
  override val isDisposed: Boolean get() = disposed

  /** Objects a service constructor may ask for, besides this manager and its coroutine scope. */
  protected open fun injectables(): List<Any> = emptyList()

  /** The services plugin.xml declares for this manager: its level and, for a client session, its kind of client. */
  private fun declaredServices() = PluginDescriptor.services.filter { it.level == level && (it.client == null || clientKind(it.client)) }

  override fun <T : Any> getService(serviceClass: Class<T>): T =
    getServiceIfCreated(serviceClass) ?: createService(serviceClass)
    ?: throw IllegalStateException("no ${level.name.lowercase()} service ${serviceClass.name} in plugin.xml")

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass] as T?

  @Suppress("UNCHECKED_CAST")
  @Synchronized
  private fun <T : Any> createService(serviceClass: Class<T>): T? {
    check(!disposed) { "already disposed: $this" }
    services[serviceClass]?.let { return it as T }
    val descriptor = declaredServices().firstOrNull { it.serviceInterface == serviceClass.name } ?: return null
    val instance = PluginDescriptor.instantiate(Class.forName(descriptor.implementation), listOf(this, coroutineScope) + injectables())
    services[serviceClass] = instance
    created.add(instance)
    return instance as T
  }

  /** Creates every service of this level that plugin.xml declares with preload="true"; one that fails is logged. */
  fun preloadDeclaredServices() {
    declaredServices().filter { it.preload }.forEach { d ->
      runCatching { getService(Class.forName(d.serviceInterface)) }
        .onFailure { Logger.getInstance(ComponentManagerImpl::class.java).warn("cannot preload ${d.implementation}: $it") }
    }
  }

  override fun dispose() {
    val toDispose = synchronized(this) {
      if (disposed) return
      disposed = true
      created.toList().asReversed().also { created.clear(); services.clear() }
    }
    toDispose.forEach { if (it is Disposable) Disposer.dispose(it) }
    coroutineScope.cancel()
    Disposer.dispose(this)
  }
}
