// Stand-in for the generated protocol model of build events sent to a client (one signal per project).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal

enum class MessageEventKind { Error, Warning, Info, Statistics, Simple }
enum class BuildResultKindModel { Success, Failure, Skipped, Other }

data class BuildDescriptorModel(val id: Int, val title: String, val workingDir: String, val startTime: Long,
                                val activateToolWindowWhenAdded: Boolean?, val activateToolWindowWhenFailed: Boolean?,
                                val autoFocusContent: Boolean?)

data class FilePositionModel(val filePath: String, val line: Int, val column: Int)

abstract class BuildEventModel(val buildId: Int, val id: Int, val parentId: Int?, val eventTime: Long, val message: String)

class StartBuildEventModel(val buildDescriptor: BuildDescriptorModel, val consoleTextControlId: TextControlId?,
                           buildId: Int, id: Int, parentId: Int?, eventTime: Long, message: String)
  : BuildEventModel(buildId, id, parentId, eventTime, message)

class StartEventModel(buildId: Int, id: Int, parentId: Int?, eventTime: Long, message: String)
  : BuildEventModel(buildId, id, parentId, eventTime, message)

class FinishBuildEventModel(val result: BuildResultKindModel, buildId: Int, id: Int, parentId: Int?, eventTime: Long, message: String)
  : BuildEventModel(buildId, id, parentId, eventTime, message)

class FinishEventModel(val result: BuildResultKindModel, buildId: Int, id: Int, parentId: Int?, eventTime: Long, message: String)
  : BuildEventModel(buildId, id, parentId, eventTime, message)

class MessageEventModel(val kind: MessageEventKind, val group: String, val filePosition: FilePositionModel?, val details: String?,
                        buildId: Int, id: Int, parentId: Int, eventTime: Long, message: String)
  : BuildEventModel(buildId, id, parentId, eventTime, message)

class OutputBuildEventModel(val isStdOut: Boolean, buildId: Int, id: Int, parentId: Int?, eventTime: Long, message: String)
  : BuildEventModel(buildId, id, parentId, eventTime, message)

class ProgressBuildEventModel(val total: Long, val progress: Long, val unit: String,
                              buildId: Int, id: Int, parentId: Int?, eventTime: Long, message: String)
  : BuildEventModel(buildId, id, parentId, eventTime, message)

class PlainBuildEventModel(buildId: Int, id: Int, parentId: Int?, eventTime: Long, message: String)
  : BuildEventModel(buildId, id, parentId, eventTime, message)

class BuildModel {
  val events = Signal<BuildEventModel>()
}

val Solution.buildModel: BuildModel get() = getOrCreateExtension(BuildModel::class) { BuildModel() }
