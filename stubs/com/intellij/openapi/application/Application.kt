// Stand-in for the host platform's application: one per JVM, its services from plugin.xml, the event dispatch
// thread as Swing's, read and write actions run inline.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.ServiceLevel
import com.intellij.openapi.util.Computable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class Application internal constructor() : ComponentManagerImpl(ServiceLevel.APP) {
  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
  val defaultModalityState: ModalityState get() = ModalityState.NON_MODAL

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  /**
   * The state is ignored here, while the platform holds the runnable until that modality allows
   * it.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)
  fun <T> runReadAction(computable: Computable<T>): T = computable.compute()
  fun runReadAction(runnable: Runnable) = runnable.run()
  /**
   * Runs inline on the calling thread with no write lock, while the platform takes the write lock.
   */
  fun <T> runWriteAction(computable: Computable<T>): T = computable.compute()
  fun runWriteAction(runnable: Runnable) = runnable.run()
}

object ApplicationManager {
  private val instance by lazy { Application() }
  @JvmStatic fun getApplication(): Application = instance
}

val application: Application get() = ApplicationManager.getApplication()

class ModalityState private constructor(private val name: String) {
  override fun toString() = name
  companion object {
    @JvmField val NON_MODAL = ModalityState("NON_MODAL")
    @JvmStatic fun any() = ModalityState("ANY")
    @JvmStatic fun defaultModalityState() = NON_MODAL
    /**
     * Always NON_MODAL here, even under a modal dialog, unlike the platform.
     */
    @JvmStatic fun current() = NON_MODAL
  }
}

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext) = !SwingUtilities.isEventDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

fun invokeLater(state: ModalityState = ModalityState.NON_MODAL, runnable: () -> Unit) = SwingUtilities.invokeLater(runnable)

fun <T> runReadAction(action: () -> T): T = action()
fun <T> runWriteAction(action: () -> T): T = action()
suspend fun <T> readAction(action: () -> T): T = action()
suspend fun <T> writeAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }
suspend fun <T> writeIntentReadAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }

object ReadAction {
  @JvmStatic fun <T> compute(action: () -> T): T = action()
  @JvmStatic fun run(action: () -> Unit) = action()
  @JvmStatic fun <T> nonBlocking(task: java.util.concurrent.Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)
}

object WriteAction {
  @JvmStatic fun <T> compute(action: () -> T): T = action()
  @JvmStatic fun run(action: () -> Unit) = action()
}
