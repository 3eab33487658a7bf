/*
 * Builds a list model from a chooser's items, captured once when the content model is made. Client
 * selections and choices come back as indices into that capture and are turned back into items on
 * the EDT. The callbacks and flags set before createContentModel are what the client receives.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.application.invokeLater
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.BePopupListContent
import com.jetbrains.rd.ui.bedsl.dsl.text
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable

/**
 * Content of a chooser popup: the items of its list (or the first column of its table) by name. The client's
 * picks run the chooser's callbacks.
 */
class BeListPopupContentProvider<T>(content: JComponent) : BePopupContentProvider(content) {
  private var itemChosenCallback: Consumer<in T>? = null
  private var itemsChosenCallback: Consumer<in Set<T>>? = null
  private var itemChosenRunnable: Runnable? = null
  private var itemSelectedCallback: Consumer<in T>? = null
  private var namer: Function<in T, String>? = null
  private var font: Font? = null
  private var filterAlwaysVisible = false
  private var autoSelectIfEmpty = true
  private var scrollToSelected = true
  private var closeOnEnter = true
  private var autoselectOnMove = false

  override fun modifySettings(settings: BePopupSettings) {
    // A chooser popup always requests focus, whatever was set before.
    settings.setRequestFocus(true)
  }

  fun setItemChosenCallBack(callback: Consumer<in T>) { itemChosenCallback = callback }
  fun setItemsChosenCallBack(callback: Consumer<in Set<T>>) { itemsChosenCallback = callback }
  fun setItemChosenRunnable(runnable: Runnable) { itemChosenRunnable = runnable }
  fun setItemSelectedCallback(callback: Consumer<in T>?) { itemSelectedCallback = callback }
  fun setNamerForFiltering(namer: Function<in T, String>?) { this.namer = namer }
  fun setFont(font: Font?) { this.font = font }
  fun setFilterAlwaysVisible(visible: Boolean) { filterAlwaysVisible = visible }
  fun setAutoSelectIfEmpty(autoSelect: Boolean) { autoSelectIfEmpty = autoSelect }
  fun setShouldScrollToPreselectedValue(scroll: Boolean) { scrollToSelected = scroll }
  fun setCloseOnEnter(close: Boolean) { closeOnEnter = close }
  fun setAutoselectOnMove(autoselect: Boolean) { autoselectOnMove = autoselect }

  @Suppress("UNCHECKED_CAST")
  private fun items(): List<T> = when (val content = initialContent) {
    is JList<*> -> (0 until content.model.size).map { content.model.getElementAt(it) as T }
    is JTable -> (0 until content.rowCount).map { content.getValueAt(it, 0) as T }
    else -> emptyList()
  }

  override fun createContentModel(settings: BePopupSettings, lifetime: Lifetime): BeControl {
    val items = items()
    // Only a JList carries a preselection; a table starts at -1.
    val selectedIndex = (initialContent as? JList<*>)?.selectedIndex ?: -1
    // Each item's label is the namer's result or, without a namer, its toString().
    val model = BePopupListContent(items.map { text(namer?.`fun`(it) ?: it.toString()) }, selectedIndex, scrollToSelected,
                                   filterAlwaysVisible, autoSelectIfEmpty, closeOnEnter, autoselectOnMove, font?.size)
    // Indices refer to the items captured above, so later changes to the Swing model do not shift
    // them.
    model.selected.advise(lifetime) { index -> invokeLater { itemSelectedCallback?.consume(items[index]) } }
    model.chosen.advise(lifetime) { indices ->
      invokeLater {
        val chosen = indices.map { items[it] }
        // Marked ok before the callbacks run, so anything reading getOk inside them sees a
        // successful choice.
        settings.setOk(true)
        // For a pick of indices [2, 0], the single-item callback gets item 2, the set callback
        // gets both, and then the runnable runs. An empty pick skips only the single-item
        // callback.
        chosen.firstOrNull()?.let { itemChosenCallback?.consume(it) }
        itemsChosenCallback?.consume(chosen.toSet())
        itemChosenRunnable?.run()
      }
    }
    return model
  }
}
