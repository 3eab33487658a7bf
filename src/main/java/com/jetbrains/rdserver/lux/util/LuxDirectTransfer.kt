package com.jetbrains.rdserver.lux.util

import com.jetbrains.rdserver.lux.services.LuxHostService
import java.awt.Component

/** True when the component's window is mirrored to a client as pixels (bound to a lux connection). */
fun Component.isUnderDirectTransfer(): Boolean = LuxHostService.getInstance().isMirrored(this)
