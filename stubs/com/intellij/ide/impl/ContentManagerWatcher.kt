// Stand-in for the host's watcher that keeps a tool window available while it has contents.
package com.intellij.ide.impl

import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener

object ContentManagerWatcher {
  @JvmStatic fun watchContentManager(toolWindow: ToolWindow, contentManager: ContentManager) {
    toolWindow.setAvailable(contentManager.contentCount > 0)
    // Only additions are heard here, while the platform also hides the window after its last
    // content is removed.
    contentManager.addContentManagerListener(object : ContentManagerListener {
      override fun contentAdded(event: ContentManagerEvent) = toolWindow.setAvailable(true)
    })
  }
}
