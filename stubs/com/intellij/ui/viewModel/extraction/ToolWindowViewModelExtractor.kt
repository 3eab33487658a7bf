// Stand-in for the host's extension (point "com.intellij.toolWindowViewModelExtractor") that extracts a tool
// window's view model for a client, in its mode.
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName

interface ToolWindowViewModelExtractor {
  val mode: ToolWindowExtractorMode?
  fun isApplicable(toolWindowId: String, session: ClientProjectSession): Boolean

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowViewModelExtractor>("com.intellij.toolWindowViewModelExtractor")
  }
}
