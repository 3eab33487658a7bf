// Stand-in for org.jetbrains.annotations: the marker annotations the code uses.
package org.jetbrains.annotations

annotation class Nls
annotation class NonNls
annotation class TestOnly
/**
 * Unlike the library's NotNull, this stub accepts no value or exception arguments.
 */
annotation class NotNull
annotation class Nullable

object ApiStatus {
  annotation class Experimental
}
