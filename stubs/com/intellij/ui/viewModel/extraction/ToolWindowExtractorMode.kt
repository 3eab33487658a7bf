// Stand-in for the host's modes of showing a tool window to a client.
package com.intellij.ui.viewModel.extraction

enum class ToolWindowExtractorMode {
  DISABLE, PER_CLIENT, MIRROR, FALLBACK, PROJECTOR_INSTANCING, PROJECTOR_STEALING, UNSUPPORTED;

  val isUnsupported: Boolean get() = this == UNSUPPORTED
}
