// Stand-in for the host platform's DataKey: a typed key of a DataContext.
package com.intellij.openapi.actionSystem

class DataKey<T> private constructor(val name: String) {
  override fun toString() = name

  companion object {
    /**
     * Each call makes a new key, while the platform reuses one key per name.
     */
    @JvmStatic fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}
