// Stand-in for the host platform's build view API: build descriptors, file positions and the listener that
// receives a build's events (published on a project's message bus, in order).
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.messages.Topic
import java.io.File

interface BuildDescriptor {
  val id: Any
  val title: String
  val workingDir: String
  val startTime: Long
}

class DefaultBuildDescriptor(override val id: Any, override val title: String, override val workingDir: String,
                             override val startTime: Long) : BuildDescriptor {
  var isActivateToolWindowWhenAdded = false
  var isActivateToolWindowWhenFailed = true
  var isAutoFocusContent = false
}

class FilePosition(val file: File, val startLine: Int, val startColumn: Int)

class FileNavigatable(private val project: Project, private val filePosition: FilePosition) : Navigatable {
  val fileDescriptor: OpenFileDescriptor?
    get() = OpenFileDescriptor(project, VirtualFile(filePosition.file.toPath()), filePosition.startLine, filePosition.startColumn)
}

interface BuildProgressListener {
  fun onEvent(buildId: Any, event: BuildEvent)

  companion object {
    @JvmField val TOPIC = Topic(BuildProgressListener::class.java)
  }
}
