/*
 * Builds client tool windows directly through BackendServerToolWindowManager.createToolWindow and
 * checks how their state is mirrored into the client's toolWindowsModel, keyed by tool window id.
 * Showing, activating and hiding drive the model's state. Only one tool window per client is
 * Active at a time. Lookups by id depend on the current ClientId. Removing a window, or
 * disconnecting its client, disposes it and drops its model entry.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.toolWindowsModel
import com.jetbrains.rdserver.example.connectClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import javax.swing.JLabel

/**
 * Adds two contents, First then Second, so the title can be seen following the selected content.
 */
class TwoContentsFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    toolWindow.contentManager.addContent(Content(JLabel(), "First"))
    toolWindow.contentManager.addContent(Content(JLabel(), "Second"))
  }
}

/** The manager's path to a client's tool windows stops at the mode provider; these build them as it does after. */
class BackendToolWindowTest {
  /**
   * Under JUnit's default per-test instance lifecycle, each test gets its own project, client and
   * registration.
   */
  private val project = ProjectManager.openProject(Files.createTempDirectory("toolWindows"))
  private val client = connectClient(project, "tool-window-client")
  private val manager = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager
  private val models = client.frontend.solution.toolWindowsModel.toolWindows
  private val registration = Disposer.newDisposable()

  @AfterEach
  fun tearDown() {
    Disposer.dispose(registration)
    client.disconnect()
    ProjectManager.closeProject(project)
  }

  /**
   * Registers the extension bean under registration, so tearDown unregisters it, then creates the
   * tool window for the client's session.
   */
  private fun create(id: String) = ToolWindowEP(id, TwoContentsFactory::class.java.name, ToolWindowAnchor.BOTTOM).let {
    ToolWindowEP.EP_NAME.registerExtension(it, registration)
    manager.createToolWindow(client.session, it)
  }

  @Test
  fun `a client's tool window is shown, activated and hidden in its model and titled by the selected content`() {
    val toolWindow = create("Test")
    val model = models["Test"]!!
    assertEquals(ToolWindowAnchor.BOTTOM, toolWindow.anchor)
    assertFalse(toolWindow.isVisible)
    // No content manager exists until the window is first shown.
    assertNull(toolWindow.contentManagerIfCreated)

    toolWindow.show(null)
    assertEquals(BeToolWindowState.Shown, model.state.valueOrNull)
    assertEquals("First", toolWindow.title)
    toolWindow.contentManager.setSelectedContent(Content(null, "Other"))
    assertEquals("Other", toolWindow.title)

    toolWindow.activate(null, true, true)
    assertTrue(toolWindow.isActive)
    // Showing a window that is already active keeps it Active rather than setting it to Shown.
    toolWindow.show(null)
    assertEquals(BeToolWindowState.Active, model.state.valueOrNull)
    toolWindow.hide(null)
    assertEquals(BeToolWindowState.Hidden, model.state.valueOrNull)
    assertFalse(toolWindow.isActive)
  }

  @Test
  fun `a client has one active tool window, kept on an unknown id, found for it alone, and its tool windows go with it`() {
    val first = create("First")
    val second = create("Second")
    first.activate(null, true, true)
    second.activate(null, true, true)
    // Activating Second demotes First to Shown.
    assertEquals(BeToolWindowState.Shown, models["First"]!!.state.valueOrNull)
    assertEquals(BeToolWindowState.Active, models["Second"]!!.state.valueOrNull)
    // An unknown id leaves the client's active window unchanged.
    ClientId.withClientId(client.session.clientId) { manager.activateToolWindow("NoSuchWindow", null, true) }
    assertEquals(BeToolWindowState.Active, models["Second"]!!.state.valueOrNull)

    assertSame(first, ClientId.withClientId(client.session.clientId) { manager.getToolWindow("First") })
    // Without the client's ClientId, the lookup does not find the client's tool window.
    assertNull(manager.getToolWindow("First"))

    second.remove()
    assertNull(models["Second"])
    assertTrue(second.isDisposed)
    // Disconnecting disposes the client's remaining tool windows and empties the model.
    client.disconnect()
    assertTrue(models.isEmpty())
    assertTrue(first.isDisposed)
  }
}
