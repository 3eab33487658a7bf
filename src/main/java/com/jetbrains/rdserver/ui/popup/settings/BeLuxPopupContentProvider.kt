/*
 * Does the same conversion as BePopupContentProvider but in the LUX context, which changes borders
 * and sizes. BackendPopupFactory picks it when component popups are not allowed on the calling
 * thread.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

/** Content of a component popup the backend does not build for the client itself: converted as a remote window's control. */
class BeLuxPopupContentProvider(content: JComponent) : BePopupContentProvider(content) {
  override fun createContentModel(settings: BePopupSettings, lifetime: Lifetime): BeControl =
    initialContent.toBeModel(TrackOptions(settings.session, conversionContext = BeConversionContext.LUX), lifetime)
}
