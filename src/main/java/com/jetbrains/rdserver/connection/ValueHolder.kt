/*
 * Exposes a single integer through a read-only property.
 */
package com.jetbrains.rdserver.connection

/** A value that holds one number. */
internal interface ValueHolder {
  val value: Int
}
