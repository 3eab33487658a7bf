package com.jetbrains.rdserver.ui.popup

import java.awt.Window
import javax.swing.JWindow

/** The backend's window for a focusable popup shown to a controlling client, owned by the window of its owner. */
class BackendPopupWindow(owner: Window?) : JWindow(owner)
