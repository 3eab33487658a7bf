// Stand-in for the host's interface of actions that share an id with their frontend twin.
package com.intellij.openapi.actionSystem.remoting

interface ActionWithMergeId {
  fun getMergeId(): String?
}
