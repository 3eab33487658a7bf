// Stand-in for the host's interface of actions that declare their remote behaviour.
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
  val behavior: ActionRemoteBehavior?
}
