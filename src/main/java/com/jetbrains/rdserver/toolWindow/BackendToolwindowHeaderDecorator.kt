package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.wm.impl.InternalDecorator

/** Frames the component of one client's tool window. */
class BackendToolwindowHeaderDecorator(val toolWindow: BackendToolWindow) : InternalDecorator()
