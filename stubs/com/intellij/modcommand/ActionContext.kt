// Stand-in for the host platform's ActionContext: where a mod command action runs.
package com.intellij.modcommand

import com.intellij.openapi.project.Project

class ActionContext(val project: Project, val offset: Int = 0)
