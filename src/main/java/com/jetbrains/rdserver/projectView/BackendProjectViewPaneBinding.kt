/*
 * Each binding walks its pane once at construction. It gives every node an id from the project's
 * ThreadSafeIdHolder and records the node's text in an RdProjectViewPane published under the pane
 * id. The client's navigate, selectIn and selectedNode requests are advised for the binding
 * lifetime, and each runs as a coroutine on the EDT with the client's id as context.
 * BackendProjectViewHost binds every pane on one shared lifetime, so disposing it removes all pane
 * models.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.FileSelectInContext
import com.intellij.ide.SelectInTarget
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.jetbrains.codeWithMe.model.RdProjectViewPane
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.ConcurrentHashMap

/** Binds a project view pane to the client's model of it and runs the client's requests on the pane's nodes. */
class BackendProjectViewPaneBinding(val session: ClientProjectSession, val pane: AbstractProjectViewPane, private val lifetime: Lifetime) {
  /** Told when the client selects a node of a bound pane. */
  interface Listener {
    fun onModelSelectionChanged(binding: BackendProjectViewPaneBinding, node: AbstractTreeNode<*>)
  }

  companion object {
    @JvmField val TOPIC = Topic(Listener::class.java)
  }

  val model = RdProjectViewPane(pane.id)
  /**
   * Holds only nodes seen in the initial visit; a request naming any other id is ignored.
   */
  private val nodes = ConcurrentHashMap<Int, AbstractTreeNode<*>>()

  init {
    val ids = session.project.service<ThreadSafeIdHolder>()
    pane.visit(FunctionConsumer { value ->
      val node = value as AbstractTreeNode<*>
      val id = ids.getId(node)
      nodes[id] = node
      // The client sees each node as its toString text, under the same id as in nodes.
      model.nodes[id] = node.toString()
    })
    val panes = session.protocolModel.projectViewModel.panes
    panes[pane.id] = model
    lifetime.onTermination { panes.remove(pane.id) }

    model.navigate.advise(lifetime) { request ->
      nodes[request.nodeId]?.let { runFromSwingContext { NavigateSuspending(it, request).run() } }
    }
    model.selectIn.advise(lifetime) { request ->
      val target = SelectInTarget.EP_NAME.extensionList.firstOrNull { it.toolWindowId == request.targetId } ?: return@advise
      val context = FileSelectInContext(session.project, VirtualFile(request.filePath))
      runFromSwingContext { SelectFromFrontend(target, context, request.requestFocus).run() }
    }
    // A null selection does nothing; a known id is published to Listener subscribers on the
    // project's message bus.
    model.selectedNode.advise(lifetime) { id ->
      id?.let(nodes::get)?.let { runFromSwingContext { SelectSuspending(this, it).run() } }
    }
  }

  fun publisher(): Listener = session.project.messageBus.syncPublisher(TOPIC)

  private fun runFromSwingContext(action: suspend () -> Unit) {
    // Launched on the binding lifetime, so actions still pending are cancelled when it ends.
    lifetime.launch(Dispatchers.EDT + session.clientId.asContextElement()) { RunFromSwingContext(action).run() }
  }
}

/** Binds each pane of the project view for a client, for as long as its session lives. */
class BackendProjectViewHost(session: ClientProjectSession) : Disposable {
  private val lifetime = LifetimeDefinition()

  init {
    ProjectView.getInstance(session.project).panes.forEach { BackendProjectViewPaneBinding(session, it, lifetime) }
  }

  override fun dispose() {
    lifetime.terminate()
  }
}
