// Stand-in for the host's tool window types.
package com.intellij.openapi.wm

enum class ToolWindowType { DOCKED, FLOATING, SLIDING, WINDOWED }
