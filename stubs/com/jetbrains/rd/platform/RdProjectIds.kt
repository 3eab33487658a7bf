// Stand-in for the platform's project ids: a project's protocol id, made from its location.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId

val Project.rdProjectId: RdProjectId get() = getOrCreateRdProjectId()

fun Project.getOrCreateRdProjectId(): RdProjectId = RdProjectId(basePath ?: name)

fun RdProjectId.toProject(): Project? = com.intellij.openapi.project.ProjectManager.openProjects.firstOrNull { it.getOrCreateRdProjectId() == this }
