/*
 * Formats backend messages by looking up a key in a resource bundle, loaded on first use, and
 * filling its placeholders through MessageFormat with the given parameters.
 */
package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

/** Messages of the backend, read from messages/SplitBackendBundle.properties. */
object SplitBackendBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.SplitBackendBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
