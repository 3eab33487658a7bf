// Stand-in for the client's popup part: it closes each popup whose result the backend sets, and lets a test or
// run pick a chooser's items or close a popup as the client's user would.
package com.jetbrains.rd.frontend

import com.jetbrains.rd.ide.model.BePopupListContent
import com.jetbrains.rd.ide.model.uiInteractionModel
import com.jetbrains.rd.util.reactive.AddRemove

class PopupFrontend(frontend: Frontend) {
  val model = frontend.protocol.uiInteractionModel

  init {
    model.activePopups.adviseAddRemove(frontend.protocol.lifetime) { kind, id, popup ->
      if (kind == AddRemove.Add) popup.result.advise(frontend.protocol.lifetime) { close(id) }
    }
  }

  fun close(popupId: Int) {
    model.activePopups.remove(popupId)
  }

  /** Picks the items at [indices] of a chooser popup, and closes it if the chooser closes on a pick. */
  fun choose(popupId: Int, vararg indices: Int) {
    val list = model.activePopups.getValue(popupId).content as BePopupListContent
    list.chosen.fire(indices.toList())
    if (list.closeOnChoice) close(popupId)
  }
}
