// Stand-in for the protocol framework's calls and tasks (com.jetbrains.rd.framework.impl): a call's handler is
// set by the side that answers it and started by the other side, in process.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

sealed class RdTaskResult<out T> {
  class Success<T>(val value: T) : RdTaskResult<T>()
  class Cancelled<T> : RdTaskResult<T>()
  class Fault<T>(val error: Throwable) : RdTaskResult<T>()

  fun unwrap(): T = when (this) {
    is Success -> value
    is Cancelled -> throw kotlinx.coroutines.CancellationException("task cancelled")
    is Fault -> throw error
  }
}

class RdTask<T> : IPropertyView<RdTaskResult<T>?> {
  private val deferred = CompletableDeferred<T>()
  override val change = Signal<RdTaskResult<T>?>()
  override var value: RdTaskResult<T>? = null
    private set

  fun set(result: T) = complete(RdTaskResult.Success(result))
  fun fault(error: Throwable) = complete(RdTaskResult.Fault(error))

  private fun complete(result: RdTaskResult<T>) {
    if (value != null) return
    value = result
    when (result) {
      is RdTaskResult.Success -> deferred.complete(result.value)
      is RdTaskResult.Cancelled -> deferred.cancel()
      is RdTaskResult.Fault -> deferred.completeExceptionally(result.error)
    }
    change.fire(result)
  }

  override fun advise(lifetime: Lifetime, handler: (RdTaskResult<T>?) -> Unit) {
    change.advise(lifetime, handler)
    handler(value)
  }

  suspend fun await(): T = deferred.await()

  companion object {
    fun <T> fromResult(result: T) = RdTask<T>().apply { set(result) }
    fun <T> faulted(error: Throwable) = RdTask<T>().apply { fault(error) }
  }
}

/** A call answered in process by whatever handler the answering side has set. */
class RdCall<TReq, TRes> {
  private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) { this.handler = handler }

  fun set(handler: (TReq) -> TRes) = set { _, req -> RdTask.fromResult(handler(req)) }

  fun setSuspend(handler: suspend (Lifetime, TReq) -> TRes) = set { lt, req ->
    RdTask<TRes>().apply {
      // This runs the suspending handler to the end on the calling thread, so start returns a task
      // that is already completed. The framework's setSuspend instead launches a coroutine and
      // completes the task later.
      try { set(runBlocking { handler(lt, req) }) } catch (e: Throwable) { fault(e) }
    }
  }

  fun start(lifetime: Lifetime, request: TReq): RdTask<TRes> =
    handler?.invoke(lifetime, request) ?: RdTask.faulted(IllegalStateException("no handler for the call"))

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes = start(lifetime, request).await()

  suspend fun startSuspending(request: TReq): TRes = startSuspending(Lifetime.Eternal, request)

  fun sync(request: TReq): TRes = runBlocking { startSuspending(request) }
}
