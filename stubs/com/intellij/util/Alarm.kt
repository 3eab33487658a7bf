// Stand-in for the host platform's Alarm: runs requests on the event dispatch thread after a delay, until disposed.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Timer

open class Alarm(parentDisposable: Disposable) : Disposable {
  private val timers = CopyOnWriteArrayList<Timer>()

  @Volatile var isDisposed: Boolean = false
    private set

  init {
    Disposer.register(parentDisposable, this)
  }

  /**
   * Ignores modalityState; the platform's Alarm runs the request only when that modality allows
   * it.
   */
  fun addRequest(request: Runnable, delayMillis: Int, modalityState: ModalityState) {
    if (isDisposed) return
    val timer = Timer(delayMillis, null)
    timer.addActionListener { timers.remove(timer); if (!isDisposed) request.run() }
    timer.isRepeats = false
    timers.add(timer)
    timer.start()
  }

  override fun dispose() {
    isDisposed = true
    timers.forEach { it.stop() }
    timers.clear()
  }
}
