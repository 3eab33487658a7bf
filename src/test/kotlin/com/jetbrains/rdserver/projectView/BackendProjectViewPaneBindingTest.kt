/*
 * Drives a project view pane from a connected client and checks what reaches the backend. A
 * navigate request runs the node's navigate under the client's ClientId. A select-in request
 * reaches the registered SelectInTarget with the file name and focus flag. Setting the selected
 * node publishes that node on BackendProjectViewPaneBinding.TOPIC. The extension and the bus
 * subscription hang on one Disposable, which the finally block disposes before the client and the
 * project go.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.*
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rdserver.example.connectClient
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS

class BackendProjectViewPaneBindingTest {
  private class Node(name: String, private val children: List<Node> = emptyList()) : AbstractTreeNode<String>(null, name) {
    /**
     * Completed with the ClientId current when navigate runs; only the first call sets it.
     */
    val navigated = CompletableFuture<ClientId>()
    override fun getChildren() = children
    override fun navigate(requestFocus: Boolean) { navigated.complete(ClientId.current) }
  }

  @Test
  fun `client navigates as itself, selects in a target and publishes its selection`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    val leaf = Node("A.kt")
    ProjectView.getInstance(project).panes.add(AbstractProjectViewPane(project, "Project", Node("root", listOf(leaf))))
    val selectedIn = CompletableFuture<Pair<String, Boolean>>()
    val selected = CompletableFuture<AbstractTreeNode<*>>()
    val parent = Disposable {}
    SelectInTarget.EP_NAME.registerExtension(object : SelectInTarget {
      override val toolWindowId = "Project"
      override fun selectIn(context: SelectInContext, requestFocus: Boolean) { selectedIn.complete(context.virtualFile.name to requestFocus) }
    }, parent)
    project.messageBus.connect(parent).subscribe(BackendProjectViewPaneBinding.TOPIC, object : BackendProjectViewPaneBinding.Listener {
      override fun onModelSelectionChanged(binding: BackendProjectViewPaneBinding, node: AbstractTreeNode<*>) { selected.complete(node) }
    })
    val client = connectClient(project, "pv-guest")
    try {
      val pane = client.frontend.solution.projectViewModel.panes.getValue("Project")
      // The pane's nodes map ids to names; single fails unless exactly one node is named A.kt.
      val leafId = pane.nodes.entries.single { it.value == "A.kt" }.key
      pane.navigate.fire(RdProjectViewNavigation(leafId, true))
      assertEquals(client.session.clientId, leaf.navigated.get(5, SECONDS))
      // B.kt is never created in the temporary directory, yet the target is expected to get a file
      // of that name with requestFocus false.
      pane.selectIn.fire(RdProjectViewSelectIn("Project", dir.resolve("B.kt").toString(), false))
      assertEquals("B.kt" to false, selectedIn.get(5, SECONDS))
      // Setting the selection from the client is expected to publish the very backend node,
      // checked by identity.
      pane.selectedNode.set(leafId)
      assertSame(leaf, selected.get(5, SECONDS))
    } finally {
      Disposer.dispose(parent)
      client.disconnect()
      ProjectManager.closeProject(project)
    }
  }
}
