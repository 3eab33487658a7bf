// Stand-in for the host platform's DataContext: values of the UI context by key.
package com.intellij.openapi.actionSystem

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?
}
