package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Window

/** The adapter of one backend window, created when the window is first shown (see LuxHostService). */
class LuxWindowAdapter(outerLifetime: Lifetime, model: LxPanel, window: Window) : LuxComponentAdapter(outerLifetime, model, window)
