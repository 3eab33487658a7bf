/*
 * Replaces the platform's popup factory for one client session: every builder makes a popup,
 * chooser or balloon bound to that session. A component popup reads the thread's permission from
 * BackendFeelLuckyUiHelper when createPopup runs, not when the builder is made. The permission
 * decides between native client controls and a converted remote window.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonBuilder
import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import java.awt.Point
import java.util.Vector
import javax.swing.JComponent
import javax.swing.JList

/**
 * The popup factory of a remote client: its popups, choosers and balloons are shown by the client. A component
 * popup is built as the client's controls only inside [BackendFeelLuckyUiHelper.allowComponentPopup].
 */
class BackendPopupFactory(private val session: ClientAppSession) : JBPopupFactory() {
  /** Under the data context's component. */
  override fun guessBestPopupLocation(dataContext: DataContext): RelativePoint {
    // Throws when the context has no component instead of guessing a location.
    val component = requireNotNull(dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)) { "no component in $dataContext" }
    // Point (0, height) is the bottom-left corner, e.g. (0, 24) for a 24-pixel-high button.
    // BeBackendContextProvider maps any y >= height to the BOTTOM_LEFT anchor.
    return RelativePoint(component, Point(0, component.height))
  }

  override fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
    object : ComponentPopupBuilder {
      private val settings = BePopupSettings(session)

      // A null title leaves any earlier title in place.
      override fun setTitle(title: String?) = apply { title?.let { settings.setTitle(it) } }

      override fun createPopup(): JBPopup {
        // Read on the calling thread, so only a popup created inside allowComponentPopup gets
        // native client controls.
        val allowed = BackendFeelLuckyUiHelper.getInstance(session).isComponentPopupAllowed
        return BackendBeAbstractPopup(settings, if (allowed) BePopupContentProvider(content) else BeLuxPopupContentProvider(content))
      }
    }

  override fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T> =
    BackendBePopupChooserBuilder(session, JList(Vector(list)))

  override fun createBalloonBuilder(content: JComponent): BalloonBuilder = object : BalloonBuilder {
    override fun createBalloon(): Balloon = RdBalloon(session, RdBalloonSettings(content))
  }
}
