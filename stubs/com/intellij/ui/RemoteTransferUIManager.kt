// Stand-in for the host platform's RemoteTransferUIManager: marks telling how a component is shown to a remote client.
package com.intellij.ui

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

object RemoteTransferUIManager {
  private const val WELL_BE_CONTROLIZABLE = "RemoteTransferUIManager.wellBeControlizable"
  private const val FORBID_BE_CONTROLIZATION_IN_LUX = "RemoteTransferUIManager.forbidBeControlizationInLux"

  @JvmStatic fun isWellBeControlizable(component: JComponent): Boolean = component.getClientProperty(WELL_BE_CONTROLIZABLE) == true

  @JvmStatic fun isBeControlizationForbiddenInLux(component: JComponent): Boolean =
    component.getClientProperty(FORBID_BE_CONTROLIZATION_IN_LUX) == true

  @JvmStatic fun isBeControlizationForbiddenInLux(editor: Editor): Boolean = isBeControlizationForbiddenInLux(editor.component)
}
