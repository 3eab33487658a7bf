// Stand-in for the host platform's ThreadingAssertions: fails when not on the event dispatch thread.
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
  @JvmStatic fun assertEventDispatchThread() = check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}
