/*
 * Checks that build events published on the project's BuildProgressListener topic reach a
 * connected client as protocol models of one build. The first test records every model the client
 * receives, publishes a start, a file warning and a failed finish under one build id, then checks
 * ids, title, message kind and position, and result. The second maps a finish result of no known
 * type straight through toProtocolModel.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildProgressListener
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FilePosition
import com.intellij.build.events.*
import com.intellij.build.events.MessageEvent.Kind
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.example.connectClient
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class BuildHostTest {
  @Test
  fun `a build's events reach the client as models of one build`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    val client = connectClient(project, "build-guest")
    val got = mutableListOf<BuildEventModel>()
    client.frontend.solution.buildModel.events.advise(client.lifetime) { got += it }
    // A plain object is the build id on the host side; the client's models carry the start model's
    // id instead.
    val buildId = Any()
    val file = dir.resolve("A.java").toFile()
    with(project.messageBus.syncPublisher(BuildProgressListener.TOPIC)) {
      onEvent(buildId, StartBuildEventImpl(DefaultBuildDescriptor(buildId, "Build", dir.toString(), 1), "started"))
      onEvent(buildId, FileMessageEventImpl(buildId, Kind.WARNING, "javac", "unused", "details", FilePosition(file, 3, 4)))
      onEvent(buildId, FinishBuildEventImpl(buildId, null, 2, "failed", FailureResultImpl()))
    }
    client.disconnect()
    val (start, message, finish) = got.also { assertEquals(3, it.size) }
    // Three models give three buildIds plus the message's parentId, four entries that must all
    // equal the start model's id.
    assertEquals(listOf(start.id, start.id, start.id, start.id), got.map { it.buildId } + message.parentId)
    assertEquals("Build", (start as StartBuildEventModel).buildDescriptor.title)
    message as MessageEventModel
    assertEquals(MessageEventKind.Warning to FilePositionModel(file.path, 3, 4), message.kind to message.filePosition)
    assertEquals(BuildResultKindModel.Failure, (finish as FinishBuildEventModel).result)
    ProjectManager.closeProject(project)
  }

  @Test
  fun `a result of no known kind maps to Other`(@TempDir dir: Path) {
    val project = ProjectManager.openProject(dir)
    // An anonymous EventResult matches no known result type, so its finish model's result must
    // fall back to Other.
    val finish = FinishEventImpl("f", "b", 0, "", object : EventResult {}).toProtocolModel(project, "b") as FinishEventModel
    assertEquals(BuildResultKindModel.Other, finish.result)
    ProjectManager.closeProject(project)
  }
}
