/*
 * Keeps tool windows per client and id, each paired with the lifetime that owns it. Ending that
 * lifetime, through unregisterToolWindow or the session's disposal, removes the entry and the
 * model and disposes the tool window. The state methods set the BeToolWindow state in the client's
 * model. Lookups fall back to the host's own tool windows.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowAnchor
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.ide.model.uiautomation.BeToolWindowTitle
import com.jetbrains.ide.model.uiautomation.toolWindowsModel
import com.jetbrains.rd.ide.toolWindows.toIdeaAnchor
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel
import java.util.concurrent.ConcurrentHashMap

/**
 * The project's tool window manager: gives each remote client one [BackendToolWindow] per registered tool window
 * shown per client, backed by the client's tool window model. Calls act for the current client.
 */
class BackendServerToolWindowManager(project: Project) : ToolWindowManagerImpl(project) {
  /**
   * Keyed by client and id, so two clients each hold their own window for the same id.
   */
  private val toolWindows = ConcurrentHashMap<Pair<ClientId, String>, Pair<BackendToolWindow, LifetimeDefinition>>()

  /** Creates the tool windows of a client's project session that their mode shows per client. */
  internal fun createToolWindows(session: ClientProjectSession) {
    for (ep in ToolWindowEP.EP_NAME.extensionList) {
      if (BackendToolWindowModeProvider.getBackendToolWindowMode(ep.id, session) == ToolWindowExtractorMode.PER_CLIENT) {
        createToolWindow(session, ep)
      }
    }
  }

  /** Creates the client's tool window [ep] and its model; both go when the tool window or the session goes. */
  internal fun createToolWindow(session: ClientProjectSession, ep: ToolWindowEP): BackendToolWindow {
    val lifetime = LifetimeDefinition()
    // Registered on the session, so disposing the session terminates the lifetime and runs the
    // cleanup below.
    Disposer.register(session) { lifetime.terminate() }
    // Uses the first BeToolWindowAnchor that maps to the extension's anchor; first throws if none
    // does.
    val model = BeToolWindow(BeToolWindowAnchor.entries.first { it.toIdeaAnchor() == ep.anchor }, ep.canCloseContents, ep.secondary,
                             BeToolWindowTitle(ep.id))
    val toolWindow = BackendToolWindow(ep.id, session, model, findToolWindowFactory(ep.id), lifetime)
    val key = session.clientId to ep.id
    val models = session.protocolModel.toolWindowsModel.toolWindows
    toolWindows[key] = toolWindow to lifetime
    models[ep.id] = model
    lifetime.onTermination {
      toolWindows.remove(key)
      models.remove(ep.id)
      Disposer.dispose(toolWindow.disposable)
    }
    // init runs last, once the window and its model are registered.
    toolWindow.init()
    return toolWindow
  }

  /**
   * A client without its own window of that id gets the host's tool window.
   */
  override fun getToolWindow(id: String?): ToolWindow? = toolWindows[ClientId.current to id]?.first ?: super.getToolWindow(id)

  /** The host's own tool window [id]. */
  fun getHostToolWindow(id: String): ToolWindow? = super.getToolWindow(id)

  /**
   * Reads the model only when the current project session is remote; for a local session or an
   * unknown id it gives null, and the state changes below do nothing.
   */
  private fun model(id: String): BeToolWindow? =
    ClientSessionsManager.getProjectSession(project)?.takeIf { it.isRemote }?.protocolModel?.toolWindowsModel?.toolWindows?.get(id)

  fun isActiveToolWindow(id: String): Boolean = model(id)?.state?.valueOrNull == BeToolWindowState.Active

  fun showToolWindow(id: String) {
    // A null state counts as hidden, so the window is shown; an Active window stays Active.
    if (model(id)?.state?.valueOrNull in listOf(null, BeToolWindowState.Hidden)) setState(id, BeToolWindowState.Shown)
  }

  fun hideToolWindow(id: String, hideSide: Boolean) {
    model(id)?.state?.set(BeToolWindowState.Hidden)
  }

  /** Shows the tool window as the client's only active one. */
  override fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    // Ignored unless the current client owns the window; that client's other Active windows drop
    // to Shown, so only one stays Active.
    if (!toolWindows.containsKey(ClientId.current to id)) return
    for ((client, other) in toolWindows.keys) {
      if (client == ClientId.current && other != id && isActiveToolWindow(other)) model(other)?.state?.set(BeToolWindowState.Shown)
    }
    setState(id, BeToolWindowState.Active)
    runnable?.run()
  }

  fun unregisterToolWindow(id: String) {
    // Terminating runs the cleanup registered in createToolWindow.
    toolWindows[ClientId.current to id]?.second?.terminate()
  }

  private fun setState(id: String, state: BeToolWindowState) {
    val toolWindow = toolWindows[ClientId.current to id]?.first ?: return
    // Content is created before each show or activation changes the state.
    toolWindow.createContentIfNeeded()
    model(id)?.state?.set(state)
  }

  /** Gives a client's project session its tool windows when the session starts. */
  internal class ClientToolWindows(session: ClientProjectSession) {
    init {
      (getInstance(session.project) as BackendServerToolWindowManager).createToolWindows(session)
    }
  }
}
