/*
 * Converts one backend action into the registration model a client receives, which has an id, a
 * kind and the template text. Empty actions produce no model, so callers that map over children
 * with mapNotNull drop them.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.service
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.ide.model.ActionKind
import com.jetbrains.rd.ide.model.ActionRegistrationModel

/** Turns backend actions into the registration models a client shows, under the ids the client asks by. */
class BackendActionConverter(private val session: ClientAppSession) {
  /** How the actions of one request are converted. */
  class Options

  fun createModel(action: AnAction, options: Options): ActionRegistrationModel? {
    // An EmptyAction never reaches the client. Returning null here is what lets getChildren in
    // BackendAsyncActionHost filter it out.
    if (action is EmptyAction) return null
    // Ids are tried in this order: the ActionManager id, then the action's merge id, then an id
    // the session's DynamicActionsIdHolder creates. Every non-empty action therefore gets some id,
    // and an unregistered action keeps its dynamic id for later lookups.
    val id = BackendActionIdProvider.getId(action, session)
             ?: (action as? ActionWithMergeId)?.getMergeId()
             ?: session.service<DynamicActionsIdHolder>().getOrCreateId(action)
    val kind = when (action) {
      is Separator -> ActionKind.Separator
      is ActionGroup -> ActionKind.Group
      else -> ActionKind.Action
    }
    return ActionRegistrationModel(id, kind, action.templatePresentation.text)
  }
}
