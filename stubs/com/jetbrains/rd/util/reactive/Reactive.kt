// Stand-in for the protocol framework's reactive primitives (com.jetbrains.rd.util.reactive):
// signals, properties, lists and maps that notify their subscribers for as long as a lifetime lives.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

fun ISignal<Unit>.fire() = fire(Unit)

open class Signal<T> : ISignal<T> {
  private val handlers = java.util.concurrent.CopyOnWriteArrayList<(T) -> Unit>()

  override fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isNotAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
}

open class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()

  @Volatile
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }

  fun get(): T = value

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isNotAlive) return
    change.advise(lifetime, handler)
    handler(value)
  }
}

/** A property that may have no value yet; subscribers see only set values. */
open class OptProperty<T : Any>() : IPropertyView<T> {
  constructor(initial: T) : this() { set(initial) }

  override val change = Signal<T>()
  var valueOrNull: T? = null
    private set
  val isNull: Boolean get() = valueOrNull == null
  override val value: T get() = valueOrNull ?: throw IllegalStateException("OptProperty has no value")

  fun get(): T = value

  fun set(newValue: T) {
    if (valueOrNull == newValue) return
    valueOrNull = newValue
    change.fire(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (lifetime.isNotAlive) return
    change.advise(lifetime, handler)
    valueOrNull?.let(handler)
  }
}

val <T : Any> IPropertyView<T?>.valueOrNull: T? get() = value
fun <T : Any> OptProperty<T>.valueOrDefault(default: T): T = valueOrNull ?: default

fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> {
  val source = this
  return object : IPropertyView<R> {
    override val value: R get() = transform(source.value)
    override val change: ISource<R> = object : ISource<R> {
      override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.change.advise(lifetime) { handler(transform(it)) }
    }
    override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.advise(lifetime) { handler(transform(it)) }
  }
}

enum class AddRemove { Add, Remove }

interface IViewableList<T : Any> : List<T>

class ViewableList<T : Any> : AbstractMutableList<T>(), IViewableList<T> {
  private val items = ArrayList<T>()
  val change = Signal<Pair<AddRemove, T>>()
  override val size: Int get() = items.size
  override fun get(index: Int): T = items[index]
  override fun add(index: Int, element: T) { items.add(index, element); change.fire(AddRemove.Add to element) }
  override fun removeAt(index: Int): T = items.removeAt(index).also { change.fire(AddRemove.Remove to it) }
  override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }

  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) {
    items.forEachIndexed { index, item -> handler(AddRemove.Add, index, item) }
    // The index comes from indexOf when the event arrives. A removal, fired after the item is
    // gone, therefore gets -1 or the index of an equal item that stays, and an added duplicate
    // gets the first equal item's index. rd's lists pass the position that changed.
    change.advise(lifetime) { (kind, item) -> handler(kind, items.indexOf(item), item) }
  }
}

class ViewableMap<K : Any, V : Any> : AbstractMutableMap<K, V>() {
  private val map = LinkedHashMap<K, V>()
  val change = Signal<Triple<AddRemove, K, V>>()
  override val entries: MutableSet<MutableMap.MutableEntry<K, V>> get() = map.entries

  override fun put(key: K, value: V): V? {
    val old = map.put(key, value)
    if (old != null) change.fire(Triple(AddRemove.Remove, key, old))
    change.fire(Triple(AddRemove.Add, key, value))
    return old
  }

  override fun remove(key: K): V? = map.remove(key)?.also { change.fire(Triple(AddRemove.Remove, key, it)) }

  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
    map.forEach { (k, v) -> handler(AddRemove.Add, k, v) }
    change.advise(lifetime) { (kind, k, v) -> handler(kind, k, v) }
  }
}
