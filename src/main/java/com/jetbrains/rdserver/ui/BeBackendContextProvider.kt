/*
 * Maps a backend point to one of three client popup anchors, tried in a fixed order: the client's
 * editor, then a converted control, then a raw screen point. The first match wins. A component
 * counts as a control only when ConverterStorage has an id for it in this session.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BePopupPosition
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rdserver.editors.textControlId
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import java.awt.Dimension

/** Turns a point on the backend into where the client shows a popup. */
object BeBackendContextProvider {
  /**
   * In an editor the client shows: at the client's editor. On a control the client shows: at its top-left corner, or
   * its bottom-left one for a point at or below its bottom. In a window mirrored to the client: at the point on
   * screen. Anywhere else the client can't place it: null.
   */
  fun getPointContext(session: ClientAppSession, point: RelativePoint, size: Dimension?,
                      position: BePopupPosition? = null): BePopupPositionContext? {
    val component = point.component
    // Editors are checked first. A point inside an editor component is placed by the client's
    // editor under that text control's id, and the point's pixel coordinates are not passed on.
    val editorId = (component as? EditorComponentImpl)?.editor?.textControlId
    if (editorId != null) return BePopupPositionEditorContext(editorId, position)

    val componentId = ConverterStorage.getComponentId(component, session)
    if (componentId != null) {
      // A point at or below the bottom edge, e.g. y = 30 in a control 30 pixels high, anchors to
      // the bottom-left corner; y = 29 stays at the top-left.
      val anchor = if (point.point.y >= component.height) BeComponentAnchor.BOTTOM_LEFT else BeComponentAnchor.TOP_LEFT
      return BePopupPositionComponentContext(BePopupRelativePoint(UIElementId(componentId.toString()), anchor, BeComponentAnchor.TOP_LEFT))
    }

    // Screen coordinates only place a popup on the client for a window mirrored to it, so any
    // other component gives no context.
    if (!component.isUnderDirectTransfer()) return null
    val screenPoint = point.screenPoint
    return BePopupPositionScreenPointContext(screenPoint.x, screenPoint.y, position)
  }
}
