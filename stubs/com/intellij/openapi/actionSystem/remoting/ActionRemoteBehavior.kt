// Stand-in for the host's remote behaviour of actions: where an action is updated and performed.
package com.intellij.openapi.actionSystem.remoting

/**
 * Only two values exist here, while the platform's enum declares more.
 */
enum class ActionRemoteBehavior { FrontendOnly, BackendOnly }
