/*
 * A session service that gives one point of access to the client's UI interaction model.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.UiInteractionModel
import com.jetbrains.rd.ide.model.uiInteractionModel
import com.jetbrains.rdserver.core.getProtocol

/** Holds a client's model of the popups and balloons shown to it; disposed with the client's session. */
class BackendPopupModelHost(session: ClientAppSession) : Disposable {
  /**
   * Read once, when the service is created.
   */
  val uiModel: UiInteractionModel = session.getProtocol().uiInteractionModel

  override fun dispose() {}

  companion object {
    /**
     * One instance per client session.
     */
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.getService(BackendPopupModelHost::class.java)
  }
}
