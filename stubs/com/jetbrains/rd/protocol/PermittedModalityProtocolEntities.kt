// Stand-in for the platform's registry of protocol entities whose events are pumped under a modal state; the
// stand-in runs every event at once, so it has nothing to keep.
package com.jetbrains.rd.protocol

import com.intellij.openapi.application.ModalityState
import com.jetbrains.rd.util.lifetime.Lifetime

class PermittedModalityProtocolEntities {
  fun setModalityForPumping(lifetime: Lifetime, entity: Any, modality: ModalityState) {}

  companion object {
    private val instance = PermittedModalityProtocolEntities()
    @JvmStatic fun getInstance() = instance
  }
}
