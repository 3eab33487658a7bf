/*
 * Exercises three pieces that put backend Swing windows on a client. LuxGraphicsAdapter collects
 * draw calls in a back buffer sized to its component, and flush or clear empties it.
 * UnattendedHostEventHelper.convert turns client mouse and key events into AWT events aimed at the
 * right component. LuxBackendLocalBindingManager picks the components that binders take and keeps
 * a client-side component's bounds in step with its backend component.
 */
package com.jetbrains.rdserver.lux

import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.example.connectClient
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxGraphicsAdapter
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBindingManager
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.util.UnattendedHostEventHelper
import com.jetbrains.rdserver.lux.util.fromModel
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

class LuxWindowPartsTest {
  /**
   * Builds a JPanel with no layout manager, so its bounds stay exactly as given and its children
   * keep theirs.
   */
  private fun panel(x: Int, y: Int, w: Int, h: Int, vararg children: JComponent) =
    JPanel(null).apply { setBounds(x, y, w, h); children.forEach { add(it) } }

  @Test
  fun `paints into a back buffer of the window, counting draw operations until a flush`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    val client = connectClient(project, "lux-paint")
    var flushes = 0
    val connection = client.session.appSession.getService(LuxHostConnection::class.java)
    val graphics = LuxGraphicsAdapter(connection, panel(0, 0, 30, 20)) { flushes++ }
    // Two operations are counted: fillRect, and drawLine on a graphics derived through create().
    // translate changes state but draws nothing.
    graphics.createGraphics().run { fillRect(0, 0, 5, 5); create().drawLine(0, 0, 3, 3); translate(1, 1) }
    assertEquals(2, graphics.drawOperationsCollected())
    assertEquals(30 to 20, graphics.backBuffer!!.let { it.width to it.height })
    graphics.flush()
    assertEquals(0 to 1, graphics.drawOperationsCollected() to flushes)
    // With a scale of 2.0 the next draw widens the back buffer from 30 to 30 × 2 = 60.
    graphics.setGraphicsConfiguration(LxGraphicsConfiguration(LxRectangle(0, 0, 800, 600), 2.0).fromModel() as LuxGraphicsConfiguration)
    graphics.createGraphics().fillRect(0, 0, 1, 1)
    assertEquals(60, graphics.backBuffer!!.width)
    // clear drops the collected operations without calling the flush callback, so flushes stays at
    // 1.
    graphics.clear()
    assertEquals(0 to 1, graphics.drawOperationsCollected() to flushes)
    client.disconnect()
    ProjectManager.closeProject(project)
  }

  @Test
  fun `client input goes to the component under the point, drags to the pressed one, keys to the window`() {
    val button = panel(10, 10, 20, 20)
    val other = panel(40, 40, 20, 20)
    val window = panel(0, 0, 100, 100, panel(5, 5, 50, 50, button), other)
    // The window's child sits at (5, 5) and the button at (10, 10) inside it, so the button spans
    // 15..35 on both axes. The press at (17, 18) lands on it at local (2, 3).
    val press = UnattendedHostEventHelper.convert(LxMouseEvent(LxMouseEventType.Pressed, 17, 18, 1, 1), window, null) as MouseEvent
    assertEquals(MouseEvent.MOUSE_PRESSED, press.id)
    assertSame(button, press.component)
    assertEquals(2 to 3, press.x to press.y)
    // The drag point (45, 45) lies outside the button and inside other. Passing the press routes
    // it to the pressed button anyway, at 45 − 15 = 30 on each axis.
    val drag = UnattendedHostEventHelper.convert(LxMouseEvent(LxMouseEventType.Dragged, 45, 45), window, press) as MouseEvent
    assertSame(button, drag.component)
    assertEquals(30 to 30, drag.x to drag.y)
    val key = UnattendedHostEventHelper.convert(LxKeyEvent(LxKeyEventType.Typed, KeyEvent.VK_A, 'a'), window, null) as KeyEvent
    assertEquals(KeyEvent.KEY_TYPED to 'a', key.id to key.keyChar)
    assertSame(window, key.component)
  }

  @Test
  fun `binders take the outermost accepted components and the client follows their bounds`() {
    val editor = panel(10, 10, 20, 20, panel(0, 0, 5, 5))
    val console = panel(0, 0, 10, 10)
    val window = panel(0, 0, 100, 100, panel(5, 5, 50, 50, editor), console)
    val binders = List(2) {
      object : LuxBackendLocalBinder {
        override fun accept(component: JComponent, adapter: LuxComponentAdapter) = AcceptBehavior.DO_NOT_ACCEPT
        override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter) = null
      }
    }
    // The lambda decides acceptance here. The width-20 editor goes to the first binder, and its
    // width-5 child is left out because the subtree is skipped. The console goes only to the
    // second binder. The width-50 panel and the window are refused, so the search goes on into
    // their children.
    val taken = LuxBackendLocalBindingManager.findAccepted(window, binders) { b, c ->
      if (c.width == 20 || (c === console && b === binders[1]) || c.width == 5) AcceptBehavior.ACCEPT_SKIP_SUBTREE
      else AcceptBehavior.DO_NOT_ACCEPT
    }
    assertEquals(listOf(editor to binders[0], console to binders[1]), taken)

    val local = object : LxLocalComponent() {}
    val lifetime = LifetimeDefinition()
    // Bounds are in window coordinates: the editor's (10, 10) inside the panel at (5, 5) gives
    // (15, 15), with size 20 by 20.
    LuxBackendLocalBindingManager.trackBounds(lifetime, LuxBackendLocalBinder.BindingInfo(local, editor), window)
    assertEquals(LxRectangle(15, 15, 20, 20), local.bounds.valueOrNull)
    editor.setSize(30, 25)
    // Waits for the queued EDT events, so the resize has been handled before the bounds are read.
    SwingUtilities.invokeAndWait {}
    assertEquals(LxRectangle(15, 15, 30, 25), local.bounds.valueOrNull)
    // Once the lifetime ends, tracking stops and the last reported bounds remain.
    lifetime.terminate()
    editor.setSize(1, 1)
    SwingUtilities.invokeAndWait {}
    assertEquals(LxRectangle(15, 15, 30, 25), local.bounds.valueOrNull)
  }
}
