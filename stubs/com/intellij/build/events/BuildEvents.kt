// Stand-in for the host platform's build events and their results, with the implementations a build emits.
package com.intellij.build.events

import com.intellij.build.BuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.FilePosition
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

/**
 * Unlike the platform's BuildEvent, events here have no hint or description, so the message is
 * their only text.
 */
interface BuildEvent {
  val id: Any
  val parentId: Any?
  val eventTime: Long
  val message: String
}

interface StartEvent : BuildEvent
interface StartBuildEvent : StartEvent { val buildDescriptor: BuildDescriptor }
interface FinishEvent : BuildEvent { val result: EventResult }
interface FinishBuildEvent : FinishEvent
interface OutputBuildEvent : BuildEvent { val isStdOut: Boolean }

interface ProgressBuildEvent : BuildEvent {
  val total: Long
  val progress: Long
  val unit: String
}

interface MessageEventResult { val details: String? }

interface MessageEvent : BuildEvent {
  enum class Kind { ERROR, WARNING, INFO, STATISTICS, SIMPLE }
  val kind: Kind
  val group: String
  val result: MessageEventResult
  fun getNavigatable(project: Project): Navigatable?
}

interface EventResult
interface SuccessResult : EventResult
interface FailureResult : EventResult
interface SkippedResult : EventResult
/**
 * These results carry no data, while the platform's success result tells whether the work was up
 * to date and its failure result lists the failures.
 */
class SuccessResultImpl : SuccessResult
class FailureResultImpl : FailureResult
class SkippedResultImpl : SkippedResult

abstract class AbstractBuildEvent(override val id: Any, override val parentId: Any?, override val eventTime: Long,
                                  override val message: String) : BuildEvent

class StartBuildEventImpl(override val buildDescriptor: BuildDescriptor, message: String)
  : AbstractBuildEvent(buildDescriptor.id, null, buildDescriptor.startTime, message), StartBuildEvent

class StartEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String)
  : AbstractBuildEvent(id, parentId, eventTime, message), StartEvent

class FinishBuildEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, override val result: EventResult)
  : AbstractBuildEvent(id, parentId, eventTime, message), FinishBuildEvent

class FinishEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, override val result: EventResult)
  : AbstractBuildEvent(id, parentId, eventTime, message), FinishEvent

class OutputBuildEventImpl(parentId: Any?, message: String, override val isStdOut: Boolean)
  : AbstractBuildEvent(Any(), parentId, System.currentTimeMillis(), message), OutputBuildEvent

class ProgressBuildEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, override val total: Long,
                             override val progress: Long, override val unit: String)
  : AbstractBuildEvent(id, parentId, eventTime, message), ProgressBuildEvent

open class MessageEventImpl(parentId: Any?, override val kind: MessageEvent.Kind, override val group: String,
                            message: String, details: String?)
  : AbstractBuildEvent(Any(), parentId, System.currentTimeMillis(), message), MessageEvent {
  override val result = object : MessageEventResult { override val details = details }
  override fun getNavigatable(project: Project): Navigatable? = null
}

class FileMessageEventImpl(parentId: Any?, kind: MessageEvent.Kind, group: String, message: String, details: String?,
                           private val filePosition: FilePosition) : MessageEventImpl(parentId, kind, group, message, details) {
  override fun getNavigatable(project: Project): Navigatable = FileNavigatable(project, filePosition)
}

class PlainBuildEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String)
  : AbstractBuildEvent(id, parentId, eventTime, message)
