// Stand-in for the host platform's JBUI: theme constants.
package com.intellij.util.ui

object JBUI {
  object CurrentTheme {
    object StatusBar {
      object Widget {
        @JvmStatic fun borderName() = "StatusBar.Widget.border"
        @JvmStatic fun iconBorderName() = "StatusBar.Widget.iconBorder"
      }
    }
  }
}
