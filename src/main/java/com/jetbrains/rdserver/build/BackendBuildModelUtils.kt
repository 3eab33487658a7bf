/*
 * Converts IntelliJ build events into rd protocol models. The public toProtocolModel extension
 * chooses a model class by the event's runtime type and fills it through private helpers. One
 * helper turns the build id, event ids and parent ids into ids from the project's
 * ThreadSafeIdHolder service. Others map message kinds, event results, build descriptors and file
 * navigatables.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.FinishEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.PlainBuildEventModel
import com.jetbrains.rd.ide.model.ProgressBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/**
 * Returns one model per event. The buildId, the event id and any parent id all go through
 * getIdFrom, so the receiver gets ids from the service and not the raw objects.
 * consoleTextControlId is used only for StartBuildEvent and defaults to null.
 */
@Suppress("HardCodedStringLiteral")
fun BuildEvent.toProtocolModel(project: Project, buildId: Any, consoleTextControlId: TextControlId? = null): BuildEventModel {
    // Branches are tested in order. StartBuildEvent and FinishBuildEvent must stay above
    // StartEvent and FinishEvent, which they extend. If they were moved lower, build starts and
    // finishes would lose their descriptor and result models. Unmatched event types fall to
    // PlainBuildEventModel.
    return when(this) {
        is StartBuildEvent -> {
            // A null parentId stays null and is not turned into an id.
            StartBuildEventModel(this.buildDescriptor.toProtocolModel(project),
                consoleTextControlId,
                project.getIdFrom(buildId),
                project.getIdFrom(this.id),
                this.parentId?.let{project.getIdFrom(it)},
                this.eventTime,
                this.message)
        }
        is StartEvent -> {
            StartEventModel(project.getIdFrom(buildId),
                project.getIdFrom(this.id),
                this.parentId?.let{project.getIdFrom(it)},
                this.eventTime,
                this.message)
        }
        is FinishBuildEvent -> {
            FinishBuildEventModel(this.result.toProtocolModel(),
                project.getIdFrom(buildId),
                project.getIdFrom(this.id),
                this.parentId?.let{project.getIdFrom(it)},
                this.eventTime,
                this.message)
        }
        is FinishEvent -> {
            FinishEventModel(this.result.toProtocolModel(),
                project.getIdFrom(buildId),
                project.getIdFrom(this.id),
                this.parentId?.let{project.getIdFrom(it)},
                this.eventTime,
                this.message)
        }
        is MessageEvent -> {
            // Unlike the other branches, a missing parentId is not kept as null. logIfNull logs an
            // error and substitutes 0, so the model receives the id issued for 0. The position is
            // null when the event has no navigatable, or when its navigatable has no file
            // descriptor.
            MessageEventModel(this.kind.toProtocolModel(),
                this.group,
                this.getNavigatable(project)?.toProtocolModel(),
                this.result.details,
                project.getIdFrom(buildId),
                project.getIdFrom(this.id),
                project.getIdFrom(logIfNull(this.parentId, 0)),
                this.eventTime,
                this.message)
        }
        is OutputBuildEvent -> {
            OutputBuildEventModel(this.isStdOut,
                project.getIdFrom(buildId),
                project.getIdFrom(this.id),
                this.parentId?.let{project.getIdFrom(it)},
                this.eventTime,
                this.message)
        }
        is ProgressBuildEvent -> {
            // total, progress and unit are copied unchanged, with no scaling or checks.
            ProgressBuildEventModel(this.total,
                this.progress,
                this.unit,
                project.getIdFrom(buildId),
                project.getIdFrom(this.id),
                this.parentId?.let{project.getIdFrom(it)},
                this.eventTime,
                this.message)
        }
        else -> {
            // This fallback keeps only the common fields, so any type-specific data of an
            // unrecognised event is dropped.
            PlainBuildEventModel(project.getIdFrom(buildId),
                project.getIdFrom(this.id),
                this.parentId?.let{project.getIdFrom(it)},
                this.eventTime,
                this.message)
        }
    }
}

/**
 * Looks up the ThreadSafeIdHolder service on every call and asks it for the id of value. Every id
 * conversion in this file goes through here.
 */
private fun Project.getIdFrom(value: Any) = service<ThreadSafeIdHolder>().getId(value)

/**
 * Produces the path, line and column of the file descriptor. It returns null for any navigatable
 * that is not a FileNavigatable, or that has no descriptor.
 */
private fun Navigatable.toProtocolModel(): FilePositionModel? {
    if(this !is FileNavigatable) return null
    // Copied to a local so the null check below smart-casts it for the constructor call.
    val fileDescriptor = fileDescriptor
    if(fileDescriptor != null)
        return FilePositionModel(
            fileDescriptor.file.path,
            fileDescriptor.line,
            fileDescriptor.column
        )
    return null
}

/**
 * As an expression, this when must cover every Kind constant to compile, so a new constant needs a
 * branch here.
 */
private fun MessageEvent.Kind.toProtocolModel(): MessageEventKind =
    when(this) {
        MessageEvent.Kind.ERROR -> MessageEventKind.Error
        MessageEvent.Kind.WARNING -> MessageEventKind.Warning
        MessageEvent.Kind.INFO -> MessageEventKind.Info
        MessageEvent.Kind.STATISTICS -> MessageEventKind.Statistics
        MessageEvent.Kind.SIMPLE -> MessageEventKind.Simple
    }

/**
 * A result type other than success, failure or skipped maps to Other instead of throwing.
 */
private fun EventResult.toProtocolModel(): BuildResultKindModel =
    when(this) {
        is SuccessResult -> BuildResultKindModel.Success
        is FailureResult -> BuildResultKindModel.Failure
        is SkippedResult -> BuildResultKindModel.Skipped
        else -> BuildResultKindModel.Other
    }

/**
 * Only DefaultBuildDescriptor carries the three tool-window and focus flags. For any other
 * descriptor they are sent as null.
 */
private fun BuildDescriptor.toProtocolModel(project: Project): BuildDescriptorModel {
    val defaultBuildDescriptor = this as? DefaultBuildDescriptor
    return BuildDescriptorModel(project.getIdFrom(this.id), this.title, this.workingDir, this.startTime,
        defaultBuildDescriptor?.isActivateToolWindowWhenAdded,
        defaultBuildDescriptor?.isActivateToolWindowWhenFailed,
        defaultBuildDescriptor?.isAutoFocusContent)
}

/**
 * Returns value when it is non-null. On null it logs an error through the logger for BuildHost and
 * returns defaultValue, so the caller always gets a result.
 */
private fun <T> logIfNull(value: T?, defaultValue: T): T {
    if (value == null) {
        Logger.getInstance(BuildHost::class.java).error("")
        return defaultValue
    } else {
        return value
    }
}
