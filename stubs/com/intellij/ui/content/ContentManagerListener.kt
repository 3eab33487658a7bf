// Stand-in for the host's listener of a content manager's changes.
package com.intellij.ui.content

interface ContentManagerListener {
  fun contentAdded(event: ContentManagerEvent) {}
  fun selectionChanged(event: ContentManagerEvent) {}
}
