// Stand-in for the host's extension (point "com.intellij.toolWindowExtractor") fixing a tool window's mode.
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.extensions.ExtensionPointName

class ToolWindowExtractorEP(val id: String, val mode: ToolWindowExtractorMode?) {
  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowExtractorEP>("com.intellij.toolWindowExtractor")
  }
}
