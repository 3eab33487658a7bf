/*
 * Contents stay in a list for the manager's life. For the first content, listeners hear
 * contentAdded before its selection change. Selecting swaps the panel's only child for the
 * content's component, or leaves the panel empty when the content has none.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JPanel

/** The contents of one client's tool window; the first one added is selected, and the panel shows the selected one. */
class BackendContentManager(val toolWindow: BackendToolWindow) : ContentManager {
  private val contents = ArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()

  override val component = ContentPanel()
  override var selectedContent: Content? = null
    private set
  override val contentCount: Int get() = contents.size

  override fun addContent(content: Content) {
    contents.add(content)
    listeners.forEach { it.contentAdded(ContentManagerEvent(content)) }
    // Only the first content is selected on add; later contents wait for setSelectedContent.
    if (selectedContent == null) setSelectedContent(content)
  }

  override fun setSelectedContent(content: Content) {
    selectedContent = content
    // Cleared first so the panel holds a single component; BorderLayout places it in the center.
    component.removeAll()
    content.component?.let { component.add(it) }
    listeners.forEach { it.selectionChanged(ContentManagerEvent(content)) }
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners.add(listener)
  }

  override fun dispose() {
    contents.clear()
    listeners.clear()
  }

  class ContentPanel : JPanel(BorderLayout()), ComponentWithEmptyText {
    override val emptyText = StatusText()
  }
}
