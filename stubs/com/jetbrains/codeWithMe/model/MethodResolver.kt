// Stand-in for the method indirection of the protocol model: resolves the clock a synthetic event is stamped with.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object MethodResolver {
  fun invocationArguments(): Array<Any?> = emptyArray()

  fun resolveMethod(id: Long, key: Long): Method = System::class.java.getMethod("currentTimeMillis")
}
