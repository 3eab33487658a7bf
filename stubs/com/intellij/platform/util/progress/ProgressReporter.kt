// Stand-in for the host's progress reporting: steps run as given; nothing is shown.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class ProgressReporter {
  suspend fun <T> step(action: suspend () -> T): T = action()
}

suspend fun <T> reportProgress(size: Int, action: suspend (ProgressReporter) -> T): T = action(ProgressReporter())

suspend fun <T> indeterminateStep(text: String, action: suspend CoroutineScope.() -> T): T = coroutineScope(action)
