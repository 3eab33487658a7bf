// Stand-in for the host platform's UndoRemoteBehaviorService: switches for undo with remote clients (system properties).
package com.intellij.ide.impl

object UndoRemoteBehaviorService {
  @JvmStatic fun debugExperimentalFrontendUndo(): Boolean = java.lang.Boolean.getBoolean("undo.debugExperimentalFrontendUndo")
  @JvmStatic fun isBackendFallbackEnabled(): Boolean = java.lang.Boolean.getBoolean("undo.backendFallback")
}
