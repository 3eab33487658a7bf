/*
 * Tests backend popups as a connected client sees them through PopupFrontend. A popup shown for
 * the client appears in activePopups with its title, list items and position context. A close from
 * the client cancels it, and a choose runs the chooser's callback and closes it with OK. A cancel
 * on the backend removes it. A popup in the local session ends its content lifetime on dispose.
 * The last test maps each way of showing a popup to the position context the client receives.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.frontend.PopupFrontend
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.example.connectClient
import com.jetbrains.rdserver.ui.popup.settings.BeListPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Point
import java.nio.file.Files
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.SwingUtilities

class BackendPopupTest {
  /**
   * Fields are set up for each test instance, so every test opens its own project and client,
   * which tearDown disconnects and closes.
   */
  private val project = ProjectManager.openProject(Files.createTempDirectory("popup"))
  private val client = connectClient(project, "popup-client")
  private val session = client.session.appSession
  private val frontend = client.frontend.part(PopupFrontend::class)

  @AfterEach
  fun tearDown() {
    client.disconnect()
    ProjectManager.closeProject(project)
  }

  /**
   * Each empty invokeAndWait returns once the EDT has run everything queued before it; the second
   * round also covers events those first ones queued.
   */
  private fun flushEdt() = repeat(2) { SwingUtilities.invokeAndWait {} }

  /**
   * Built under the client's ClientId so the popup belongs to that client. closed records each
   * close's isOk, and chosen records each picked item.
   */
  private fun chooser(closed: MutableList<Boolean>, chosen: MutableList<String> = ArrayList()) = ClientId.withClientId(session.clientId) {
    JBPopupFactory.getInstance().createPopupChooserBuilder(listOf("a", "b"))
      .setTitle("Pick")
      .setItemChosenCallback { chosen.add(it) }
      .addListener(object : JBPopupListener {
        override fun onClosed(event: LightweightWindowEvent) { closed.add(event.isOk) }
      })
      .createPopup()
  }

  @Test
  fun `a popup shown for a client is in its model where shown, and the client closing it cancels it`() {
    val closed = ArrayList<Boolean>()
    var finalRuns = 0
    val popup = chooser(closed)
    popup.setFinalRunnable { finalRuns++ }
    popup.showInScreenCoordinates(JPanel(), Point(10, 20))

    val (id, model) = frontend.model.activePopups.entries.single()
    // The context is the screen point given to showInScreenCoordinates, unchanged.
    assertEquals(BePopupPositionScreenPointContext(10, 20), model.context)
    assertEquals("Pick", model.title)
    assertEquals(listOf("a", "b"), (model.content as BePopupListContent).items.map { (it as BeLabel).text.value })
    assertTrue(popup.isVisible)

    // A close from the client counts as a cancel: onClosed reports isOk false, and the final
    // runnable runs once.
    frontend.close(id)
    flushEdt()
    assertEquals(listOf(false), closed)
    assertEquals(1, finalRuns)
    assertTrue(popup.isDisposed)
    assertFalse(popup.isVisible)
  }

  @Test
  fun `a client's pick runs the chooser's callback and closes it with OK`() {
    val closed = ArrayList<Boolean>()
    val chosen = ArrayList<String>()
    val popup = chooser(closed, chosen)
    popup.showInScreenCoordinates(JPanel(), Point(0, 0))

    // Index 1 picks the second item, b.
    frontend.choose(frontend.model.activePopups.keys.single(), 1)
    flushEdt()
    assertEquals(listOf("b"), chosen)
    assertEquals(listOf(true), closed)
    assertTrue(frontend.model.activePopups.isEmpty())
  }

  @Test
  fun `a popup the backend cancels is closed by the client and runs its final runnable`() {
    var finalRuns = 0
    val popup = chooser(ArrayList())
    popup.setFinalRunnable { finalRuns++ }
    popup.showInScreenCoordinates(JPanel(), Point(0, 0))

    // The cancel comes from the backend side; the popup still leaves the client's model, and its
    // final runnable runs once.
    popup.cancel()
    flushEdt()
    assertTrue(frontend.model.activePopups.isEmpty())
    assertEquals(1, finalRuns)
  }

  @Test
  fun `disposing a popup shown in the local session ends what its model binds`() {
    var contentLifetime: Lifetime? = null
    val provider = object : BePopupContentProvider(JPanel()) {
      override fun createContentModel(settings: BePopupSettings, lifetime: Lifetime) = BeControl().also { contentLifetime = lifetime }
    }
    // The local session is looked up by ClientId.localId. Its content model is built with a
    // lifetime that dispose ends.
    val popup = BackendBeAbstractPopup(BePopupSettings(ClientSessionsManager.getAppSession(ClientId.localId)!!), provider)
    popup.show(JPanel())
    assertTrue(contentLifetime!!.isAlive)
    popup.dispose()
    assertFalse(contentLifetime!!.isAlive)
  }

  /**
   * Shows a one-item list popup for the client's session and checks that activePopups grew by
   * exactly one. It returns the position context of the last popup in that map.
   */
  private fun contextOf(show: BackendBeAbstractPopup.() -> Unit): BePopupPositionContext? {
    val shown = frontend.model.activePopups.size
    BackendBeAbstractPopup(BePopupSettings(session), BeListPopupContentProvider<String>(JList(arrayOf("a")))).show()
    assertEquals(shown + 1, frontend.model.activePopups.size)
    return frontend.model.activePopups.values.last().context
  }

  @Test
  fun `each show call gives the client its position context`() {
    val known = JPanel().apply { setBounds(5, 7, 40, 30) }
    val unknown = JPanel().apply { setBounds(5, 7, 40, 30) }
    // Only known is stored in ConverterStorage, for the client's lifetime, which gives it an id to
    // anchor to. unknown is never stored.
    ConverterStorage.getInstance(session).storeComponent(known, BeControl(), client.lifetime)
    val id = UIElementId(ConverterStorage.getComponentId(known, session).toString())
    // The popup's own anchor is always TOP_LEFT; owner is the point on known where it is placed.
    fun at(owner: BeComponentAnchor) = BePopupPositionComponentContext(BePopupRelativePoint(id, owner, BeComponentAnchor.TOP_LEFT))

    assertEquals(at(BeComponentAnchor.BOTTOM_LEFT), contextOf { showUnderneathOf(known) })
    assertEquals(at(BeComponentAnchor.CENTER), contextOf { showInCenterOf(known) })
    // a component the client doesn't show: at its place on the backend's screen
    assertEquals(BePopupPositionScreenPointContext(5, 37), contextOf { showUnderneathOf(unknown) })
    // Expected centre of the bounds: 5 + 40 / 2 = 25 and 7 + 30 / 2 = 22.
    assertEquals(BePopupPositionScreenPointContext(25, 22), contextOf { showInCenterOf(unknown) })
    assertInstanceOf(BePopupPositionFocusContext::class.java, contextOf { showInFocusCenter() })
    // The active-window context carries the project's rd id.
    assertEquals(BePopupPositionActiveWindowContext(project.rdProjectId), contextOf { showCenteredInCurrentWindow(this@BackendPopupTest.project) })
    val dataContext = object : DataContext {
      override fun <T> getData(key: DataKey<T>): T? = null
    }
    assertInstanceOf(BePopupPositionDataContextContext::class.java, contextOf { showInBestPositionFor(dataContext) })

    // a point: on a control the client shows, by its top or bottom edge; elsewhere the client places it itself
    assertEquals(at(BeComponentAnchor.BOTTOM_LEFT), contextOf { show(RelativePoint(known, Point(0, 30))) })
    assertEquals(at(BeComponentAnchor.TOP_LEFT), contextOf { show(RelativePoint(known, Point(10, 10))) })
    assertNull(contextOf { show(RelativePoint(unknown, Point(0, 30))) })
  }
}
