/*
 * Forwards build events to remote clients. Each event is converted once and then fired on the
 * build model of every remote project session of this project.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildProgressListener
import com.intellij.build.events.BuildEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.buildModel
import com.jetbrains.rdserver.core.protocolModel

/** Sends each build event of the project to every client session of that project. */
class BuildHost(private val project: Project) : BuildProgressListener {
  override fun onEvent(buildId: Any, event: BuildEvent) {
    // The conversion runs once before the loop, so every session receives the same model. When no
    // remote session exists, nothing is sent.
    val model = event.toProtocolModel(project, buildId)
    for (session in ClientSessionsManager.getProjectSessions(project, ClientKind.REMOTE)) {
      session.protocolModel.buildModel.events.fire(model)
    }
  }
}
