// Stand-in for the host platform's plug-in loader: reads META-INF/plugin.xml (services at the four levels,
// extensions and listeners) and creates the classes it names.
package com.intellij.openapi.components

import java.lang.reflect.Constructor
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginDescriptor {
  class ServiceDescriptor(val level: ServiceLevel, val serviceInterface: String, val implementation: String,
                          val client: String?, val preload: Boolean)
  class ExtensionDescriptor(val point: String, val implementation: String, val attributes: Map<String, String>)
  class ListenerDescriptor(val level: ServiceLevel, val topic: String, val listenerClass: String)

  val services = ArrayList<ServiceDescriptor>()
  val extensions = ArrayList<ExtensionDescriptor>()
  private val listenerDescriptors = ArrayList<ListenerDescriptor>()

  init {
    val urls = PluginDescriptor::class.java.classLoader.getResources("META-INF/plugin.xml")
    for (url in urls) url.openStream().use { load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement) }
  }

  private fun Element.children(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

  /**
   * Only extensions and listener sections are read; sections such as actions, depends or
   * xi:include are skipped, while the platform loads them.
   */
  private fun load(root: Element) {
    for (section in root.children()) when (section.tagName) {
      "extensions" -> {
        val ns = section.getAttribute("defaultExtensionNs")
        for (e in section.children()) {
          val level = when (e.tagName) {
            "applicationService" -> ServiceLevel.APP
            "projectService" -> ServiceLevel.PROJECT
            else -> null
          }
          val impl = e.getAttribute("serviceImplementation").ifEmpty { e.getAttribute("implementation") }
          if (level != null) {
            val client = e.getAttribute("client").ifEmpty { null }
            val finalLevel = if (client == null) level else if (level == ServiceLevel.APP) ServiceLevel.CLIENT_APP else ServiceLevel.CLIENT_PROJECT
            // Only "true" preloads here, while the platform also accepts await, notHeadless and
            // notLightEdit.
            services.add(ServiceDescriptor(finalLevel, e.getAttribute("serviceInterface").ifEmpty { impl }, impl, client,
                                           e.getAttribute("preload") == "true"))
          }
          else {
            val attributes = (0 until e.attributes.length).associate { e.attributes.item(it).nodeName to e.attributes.item(it).nodeValue }
            extensions.add(ExtensionDescriptor("$ns.${e.tagName}", impl, attributes))
          }
        }
      }
      "applicationListeners", "projectListeners" -> for (e in section.children()) {
        val level = if (section.tagName == "applicationListeners") ServiceLevel.APP else ServiceLevel.PROJECT
        listenerDescriptors.add(ListenerDescriptor(level, e.getAttribute("topic"), e.getAttribute("class")))
      }
    }
  }

  private val listenerInstances = java.util.concurrent.ConcurrentHashMap<Pair<String, Any>, Any>()

  fun listeners(level: ServiceLevel, listenerClass: Class<*>, owner: ComponentManager): List<Any> =
    listenerDescriptors.filter { it.level == level && it.topic == listenerClass.name }.map { d ->
      listenerInstances.getOrPut(d.listenerClass to owner) { instantiate(Class.forName(d.listenerClass), listOf(owner)) }
    }

  /** Calls the constructor whose parameters can all be taken from [available], preferring the longest. */
  fun instantiate(cls: Class<*>, available: List<Any>): Any {
    cls.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == cls }?.let { return it.get(null) }
    val candidates = cls.declaredConstructors.sortedByDescending { it.parameterCount }
    for (constructor in candidates) {
      val args = constructor.parameterTypes.map { type -> available.firstOrNull { type.isInstance(it) } }
      if (args.all { it != null }) {
        @Suppress("UNCHECKED_CAST")
        (constructor as Constructor<Any>).isAccessible = true
        return constructor.newInstance(*args.toTypedArray())
      }
    }
    throw IllegalStateException("cannot create ${cls.name}: no constructor takes ${available.map { it.javaClass.simpleName }}")
  }
}
