// Stand-in for the platform's mapping of a client's tool window anchor to the host's.
package com.jetbrains.rd.ide.toolWindows

import com.intellij.openapi.wm.ToolWindowAnchor
import com.jetbrains.ide.model.uiautomation.BeToolWindowAnchor

fun BeToolWindowAnchor.toIdeaAnchor(): ToolWindowAnchor = ToolWindowAnchor.valueOf(name.uppercase())
