// Stand-in for the host platform's extension points: the extensions plugin.xml declares under a point's name,
// each created once.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PluginDescriptor
import java.util.concurrent.ConcurrentHashMap

class ExtensionPointName<T : Any>(val name: String) {
  /** Extensions registered at run time, beside those of plugin.xml. */
  private val registered = java.util.concurrent.CopyOnWriteArrayList<T>()

  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = PluginDescriptor.extensions.filter { it.point == name }.map { d ->
      instances.getOrPut(d.implementation) {
        PluginDescriptor.instantiate(Class.forName(d.implementation), listOf(ApplicationManager.getApplication()))
      } as T
    } + registered

  val extensions: Array<Any> get() = (extensionList as List<Any>).toTypedArray()

  /**
   * An exception from the predicate propagates here, unlike the platform, which logs it and skips
   * that extension.
   */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull(predicate)

  fun point(): ExtensionPointName<T> = this
  fun registerExtension(extension: T, parent: com.intellij.openapi.Disposable) {
    registered.add(extension)
    com.intellij.openapi.util.Disposer.register(parent) { registered.remove(extension) }
  }

  companion object {
    private val instances = ConcurrentHashMap<String, Any>()
    @JvmStatic fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
