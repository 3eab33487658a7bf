// Stand-in for the host's common UI texts.
package com.intellij

object CommonBundle {
  @JvmStatic fun getCancelButtonText(): String = "Cancel"
}
