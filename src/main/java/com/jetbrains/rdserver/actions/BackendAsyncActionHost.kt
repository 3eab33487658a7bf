/*
 * Serves a client's async action model. Construction binds four suspending handlers on the
 * session's protocol. Each handler resolves action ids, runs a SuspendingUpdateSession for the
 * request's place, and turns what that session computed into protocol models. Expansion and
 * rearrangement share respond, which reads the update session's caches after the group has been
 * processed. Ids resolve first through ActionManager and then through the session's dynamic id
 * holder, so ids the converter created for unregistered actions can be found again.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.service
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.asyncActionModel
import com.jetbrains.rdserver.core.getProtocol

/** Answers a client's async action requests: updates, children, expansion and rearrangement of backend actions. */
class BackendAsyncActionHost(private val session: ClientAppSession) {
  private val converter = BackendActionConverter(session)
  private val options = BackendActionConverter.Options()

  /**
   * The handlers are bound here, so the client's requests are answered only once this host has
   * been constructed for the session.
   */
  init {
    val model = session.getProtocol().asyncActionModel
    // Each request is passed, together with this host, to a callable object that is invoked at
    // once, and its result becomes the handler's answer.
    model.updateAction.setSuspend { _, request -> UpdateActionLambda(this, request)() }
    model.getChildren.setSuspend { _, request -> GetChildrenLambda(this, request)() }
    model.expandGroup.setSuspend { _, request -> ExpandGroupLambda(this, request)() }
    model.rearrangeActions.setSuspend { _, request -> RearrangeActionsLambda(this, request)() }
  }

  internal suspend fun updateAction(request: AsyncActionUpdateRequest): PresentationModel {
    val action = findAction(request.actionId)
    // The presentation is computed for the request's place and then converted, together with the
    // action it belongs to, into the client's model.
    return SuspendingUpdateSession(request.place).presentationSuspend(action).toModel(action)
  }

  /**
   * The cast throws ClassCastException when the id names an action that is not a group. Children
   * for which the converter returns null are dropped.
   */
  internal suspend fun getChildren(request: AsyncActionUpdateRequest): List<ActionRegistrationModel> =
    SuspendingUpdateSession(request.place).childrenSuspend(findAction(request.actionId) as ActionGroup)
      .mapNotNull { converter.createModel(it, options) }

  internal suspend fun expandGroup(request: AsyncActionUpdateRequest): AsyncActionGroupExpandResponse {
    // With no group ids, the action id itself names the group. Otherwise the listed groups are
    // wrapped under the action id. For example, groupIds [a, b] gives one group whose children are
    // a and b.
    val group = if (request.groupIds.isEmpty()) findAction(request.actionId) as ActionGroup
                else CompositeIdWrapperGroup(request.actionId, request.groupIds.map(::findAction))
    val updateSession = SuspendingUpdateSession(request.place)
    // Expansion fills the update session's caches. respond then reads those caches, so this call
    // must come before it.
    updateSession.expandedChildrenSuspend(group)
    return respond(updateSession, group)
  }

  internal suspend fun rearrangeActions(request: AsyncActionRearrangeRequest): AsyncActionGroupExpandResponse {
    val group = findAction(request.groupId) as ActionGroup
    val updateSession = SuspendingUpdateSession(request.place)
    // The requested child order is resolved to actions before the update session rearranges the
    // group. An unknown child id fails the whole request.
    updateSession.rearrangedChildrenSuspend(group, request.childIds.map(::findAction))
    return respond(updateSession, group)
  }

  private suspend fun respond(updateSession: SuspendingUpdateSession, group: ActionGroup): AsyncActionGroupExpandResponse {
    // The dump returns three parts, which become the response's presentations, children and inline
    // children in the same order.
    val (presentations, children, inlineChildren) = dumpUpdateSessionCaches(updateSession, session, converter, options, group)
    return AsyncActionGroupExpandResponse(presentations, children, inlineChildren)
  }

  /**
   * If neither the ActionManager nor the session's dynamic id holder knows the id, an
   * IllegalArgumentException is thrown, and the request fails.
   */
  private fun findAction(id: String): AnAction =
    ActionManager.getInstance().getAction(id) ?: session.service<DynamicActionsIdHolder>().getAction(id)
    ?: throw IllegalArgumentException("no action $id")
}
