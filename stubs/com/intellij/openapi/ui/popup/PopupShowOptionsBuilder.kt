// Stand-in for the host platform's popup show options: owner, screen point, and anchors on owner and popup.
package com.intellij.openapi.ui.popup

import java.awt.Component

enum class PopupAnchor { TOP_LEFT, BOTTOM_LEFT, CENTER }

class PopupShowOptions(val owner: Component, val screenX: Int, val screenY: Int,
                       val ownerAnchor: PopupAnchor?, val popupAnchor: PopupAnchor)

class PopupShowOptionsBuilder(private val owner: Component, private val screenX: Int, private val screenY: Int,
                              private val ownerAnchor: PopupAnchor? = null,
                              private val popupAnchor: PopupAnchor = PopupAnchor.TOP_LEFT) {
  fun build() = PopupShowOptions(owner, screenX, screenY, ownerAnchor, popupAnchor)
}
