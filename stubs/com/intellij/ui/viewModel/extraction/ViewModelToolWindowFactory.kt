// Stand-in for the host's factories of tool windows built from a view model, shown per client.
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.wm.ToolWindowFactory

interface ViewModelToolWindowFactory : ToolWindowFactory
