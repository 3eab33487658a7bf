/*
 * Looks up an action's id in the ActionManager, so the answer is the same for every session, and
 * an unregistered action yields null.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession

/** The id a client knows a backend action by, if the action is registered. */
object BackendActionIdProvider {
  fun getId(action: AnAction, session: ClientAppSession): String? = ActionManager.getInstance().getId(action)
}
