// Stand-in for the host's message bundle; its texts are not available here, so a message is its key.
package com.intellij.ide

object IdeBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String = key
}
