// Stand-in for the generated protocol model of a client's project view: its panes, their nodes and requests.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdProjectViewNavigation(val nodeId: Int, val requestFocus: Boolean)
data class RdProjectViewSelectIn(val targetId: String, val filePath: String, val requestFocus: Boolean)

class RdProjectViewPane(val id: String) {
  /** Node ids with the nodes' names. */
  val nodes = ViewableMap<Int, String>()
  val navigate = Signal<RdProjectViewNavigation>()
  val selectIn = Signal<RdProjectViewSelectIn>()
  val selectedNode = Property<Int?>(null)
}

class ProjectViewModel {
  val panes = ViewableMap<String, RdProjectViewPane>()
}

val Solution.projectViewModel: ProjectViewModel get() = getOrCreateExtension(ProjectViewModel::class) { ProjectViewModel() }
