/*
 * Converts any Swing component that no more specific converter claims into the client's control
 * model. Children, scroll views and list cells go back through toBeModel, so nested components
 * still reach their own converters. Every JComponent result then gets the shared default-property
 * tracking, border and size constraints, which depend on the conversion context carried down in
 * TrackOptions.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.Component
import java.awt.Container
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/**
 * Components without a converter of their own: a label, a text box, a list as tree grid lines,
 * a scroll pane as its view, any other container as a grid of its children.
 */
internal class BasicComponentConverter : RdConverter<Component> {
  override fun convert(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = with(ComponentConverterUtil) {
    // Labels, text components, lists and scroll panes map to a matching control. Anything else, or
    // a scroll pane with no view, becomes a vertical grid with one row per child, and a
    // non-container becomes an empty grid.
    val control = when (component) {
      is JLabel -> BeLabel(false).apply { setTextFrom(component.text, component.foreground, component.displayedMnemonicIndex) }
      is JTextComponent -> textBox(component, trackOptions, lifetime)
      is JList<*> -> treeGrid(component, trackOptions, lifetime)
      is JScrollPane -> component.viewport.view?.toBeModel(trackOptions.withContext(BeConversionContext.SCROLL_PANE), lifetime)
      else -> null
    } ?: verticalGrid {
      (component as? Container)?.components?.forEach { child -> row { child.toBeModel(trackOptions, lifetime) } }
    }
    // Only a JComponent has the properties, border and size the helpers below read, so a plain AWT
    // component returns its control as is.
    if (component !is JComponent) return control
    ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, control, lifetime)
    control.withBorder(component, trackOptions.conversionContext).withSizeConstraints(component, trackOptions.conversionContext)
  }

  private fun textBox(component: JTextComponent, trackOptions: TrackOptions, lifetime: Lifetime) = BeTextBox().apply {
    text.set(component.text)
    // Client edits are written back only when they differ from the Swing text, so the echo from
    // the document listener below stops at the equality check.
    if (trackOptions.modelChangeTrack) text.change.advise(lifetime) {
      if (component.text == it) return@advise
      trackOptions.beforeModelChange?.invoke()
      component.text = it
      trackOptions.afterModelChange?.invoke()
    }
    if (trackOptions.componentChangeTrack) {
      val listener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = text.set(component.text)
        override fun removeUpdate(e: DocumentEvent) = text.set(component.text)
        override fun changedUpdate(e: DocumentEvent) = text.set(component.text)
      }
      // The listener is attached for the lifetime and removed when it ends.
      lifetime.bracketIfAlive({ component.document.addDocumentListener(listener) }, { component.document.removeDocumentListener(listener) })
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun treeGrid(component: JList<*>, trackOptions: TrackOptions, lifetime: Lifetime) = BeTreeGrid().apply {
    val list = component as JList<Any?>
    // Each cell is rendered unselected and unfocused and then converted; the selection is carried
    // separately in isSelected.
    for (i in 0 until list.model.size) {
      val renderer = list.cellRenderer.getListCellRendererComponent(list, list.model.getElementAt(i), i, false, false)
      val line = BeTreeGridLine(renderer.toBeModel(trackOptions.withContext(BeConversionContext.TREE_GRID), lifetime))
      line.isSelected.value = list.isSelectedIndex(i)
      // Only selecting is pushed back: selecting line i sets the list's single selected index to
      // i, and deselecting does nothing.
      if (trackOptions.modelChangeTrack) line.isSelected.change.advise(lifetime) { if (it) list.selectedIndex = i }
      fakeRoot.children.add(line)
    }
  }
}
