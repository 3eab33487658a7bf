/*
 * Exercises the async action model from the client side: the connected client asks the backend
 * over the protocol to update a registered action in a place, and to list a group's children as
 * models. JUnit builds a fresh project, client and model in the fields for each test, and teardown
 * unregisters both test ids, disconnects the client and closes the project.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.ide.model.ActionKind
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.asyncActionModel
import com.jetbrains.rdserver.example.connectClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files

class BackendAsyncActionHostTest {
  private val project = ProjectManager.openProject(Files.createTempDirectory("actions"))
  private val client = connectClient(project, "actions-client")
  private val model = client.frontend.protocol.asyncActionModel
  private val actionManager = ActionManager.getInstance()

  @AfterEach
  fun tearDown() {
    listOf("test.action", "test.group").forEach(actionManager::unregisterAction)
    client.disconnect()
    ProjectManager.closeProject(project)
  }

  @Test
  fun `a client's requests update an action and list a group's children as models`() {
    val action = object : AnAction("Template") {
      override fun update(e: AnActionEvent) {
        e.presentation.text = "Updated in ${e.place}"
        e.presentation.isEnabled = false
      }
    }
    actionManager.registerAction("test.action", action)
    // The action's own update runs with the requested place, so the text names the toolbar and
    // enabled is false, while visible keeps its default of true.
    val presentation = model.updateAction.sync(AsyncActionUpdateRequest("test.action", "toolbar"))
    assertEquals("Updated in toolbar", presentation.text)
    assertFalse(presentation.enabled)
    assertTrue(presentation.visible)

    val merged = object : AnAction("Merged"), ActionWithMergeId {
      override fun getMergeId() = "frontend.twin"
    }
    // The group mixes a registered action, a separator, an unregistered action, one with a merge
    // id, an empty group and an EmptyAction, so each mapping path is covered.
    actionManager.registerAction("test.group", DefaultActionGroup(action, Separator(), AnAction("Dynamic"), merged,
                                                                  DefaultActionGroup(), EmptyAction()))
    val children = model.getChildren.sync(AsyncActionUpdateRequest("test.group", "toolbar"))
    // Six children give five models: the EmptyAction has no entry, and the empty group is the
    // fifth, of kind Group.
    assertEquals(listOf(ActionKind.Action, ActionKind.Separator, ActionKind.Action, ActionKind.Action, ActionKind.Group),
                 children.map { it.kind })
    // A registered child reports its registered id, while the merge-id child reports its merge id.
    assertEquals("test.action", children[0].id)
    assertEquals("frontend.twin", children[3].id)
    // an unregistered child gets a per-client id the client can ask by later
    assertEquals("Dynamic", model.updateAction.sync(AsyncActionUpdateRequest(children[2].id, "menu")).text)
  }

  @Test
  fun `a request for an unknown action fails`() {
    // An id that was never registered nor handed out as a per-client id must surface from sync as
    // IllegalArgumentException.
    assertThrows<IllegalArgumentException> { model.updateAction.sync(AsyncActionUpdateRequest("missing", "toolbar")) }
  }
}
