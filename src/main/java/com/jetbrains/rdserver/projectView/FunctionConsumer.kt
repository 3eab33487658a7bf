/*
 * Wraps a Kotlin function as a java.util.function.Consumer, passing each accepted value, including
 * null, straight to it.
 */
package com.jetbrains.rdserver.projectView

import java.util.function.Consumer

internal class FunctionConsumer(private val function: (Any?) -> Unit) : Consumer<Any?> {
  override fun accept(t: Any?) {
    function(t)
  }
}
