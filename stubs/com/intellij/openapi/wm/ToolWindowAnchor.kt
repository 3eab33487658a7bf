// Stand-in for the host's tool window anchors.
package com.intellij.openapi.wm

enum class ToolWindowAnchor { TOP, LEFT, BOTTOM, RIGHT }
