/*
 * Answers a client's request for the intention menu of one of its editors. It finds the backend
 * editor by text control id, computes the cached intentions under a read action, and builds the
 * menu under the client's id.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.intentionsModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost

/** Answers the client's Alt+Enter in one of its editors with the menu of the intentions at the caret. */
class BackendIntentionsHost(private val session: ClientProjectSession) {
  init {
    // Registered once for the life of this host; every request is handled by showIntentions.
    session.protocolModel.intentionsModel.showIntentions.setSuspend { lifetime, id -> showIntentions(lifetime, id) }
  }

  private suspend fun showIntentions(lifetime: Lifetime, id: TextControlId): RdPopupMenuModel? {
    val editor = BackendEditorHost.getInstance(session.appSession).tryGetSynchronizer(id)?.editor ?: return null
    val intentions = readAction {
      PsiUtilBase.getPsiFileInEditor(editor, session.project)?.let { ShowIntentionActionsHandler.calcCachedIntentions(session.project, editor, it) }
    }
    // A missing synchronizer, a missing PSI file or an empty set of actions all answer null.
    if (intentions == null || intentions.allActions.isEmpty()) return null
    // The menu is built under the client's id, so the code it calls acts for that client.
    return ClientId.withClientId(session.clientId) { AltEnterMenu(session, editor).createModel(lifetime, intentions) }
  }
}
