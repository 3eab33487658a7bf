/*
 * The base content of every client popup. It keeps the Swing content and converts it again on each
 * call to createContentModel.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

/** What a popup shows to a client: its Swing content, converted to the client's controls. */
open class BePopupContentProvider(val initialContent: JComponent) {
  private var finalRunnable: Runnable? = null

  /** Adjusts the popup's settings to this kind of content. */
  open fun modifySettings(settings: BePopupSettings) {}

  fun setFinalRunnable(runnable: Runnable?) { finalRunnable = runnable }

  /** Run once the popup is closed. */
  fun getFinalRunnable(): Runnable? = finalRunnable

  /**
   * Converts with tracking in both directions, bound to the popup's lifetime.
   */
  open fun createContentModel(settings: BePopupSettings, lifetime: Lifetime): BeControl =
    initialContent.toBeModel(TrackOptions(settings.session, conversionContext = BeConversionContext.POPUP), lifetime)
}
