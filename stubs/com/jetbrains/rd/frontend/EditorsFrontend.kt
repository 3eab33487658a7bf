// Stand-in for the client's editors part: keeps the patches and markup the backend sends it.
package com.jetbrains.rd.frontend

import com.jetbrains.rd.ide.model.RdMarkup
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.editorsModel
import java.util.concurrent.CopyOnWriteArrayList

class EditorsFrontend(frontend: Frontend) {
  val patches = CopyOnWriteArrayList<RdPatch>()
  val markup = CopyOnWriteArrayList<RdMarkup>()

  init {
    val model = frontend.protocol.editorsModel
    model.patches.advise(frontend.protocol.lifetime) { patches.add(it) }
    model.markup.advise(frontend.protocol.lifetime) { markup.add(it) }
  }
}
