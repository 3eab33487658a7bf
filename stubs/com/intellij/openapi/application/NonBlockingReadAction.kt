// Stand-in for the host platform's NonBlockingReadAction: a read computed on an executor, its result handed to the EDT.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.BooleanSupplier
import java.util.function.Consumer

class NonBlockingReadAction<T>(private val task: Callable<T>) {
  private var expired = BooleanSupplier { false }
  private var onUi: Consumer<T>? = null

  fun expireWhen(condition: BooleanSupplier) = apply { expired = condition }
  /**
   * Returns itself unchanged, so documents are not awaited, while the platform waits for them to
   * be committed.
   */
  fun withDocumentsCommitted(project: Project) = this
  fun finishOnUiThread(state: ModalityState, consumer: Consumer<T>) = apply { onUi = consumer }

  fun submit(executor: Executor): CompletableFuture<T> = CompletableFuture<T>().also { future ->
    executor.execute {
      if (expired.asBoolean) future.cancel(false) else runCatching { task.call() }.fold({ future.complete(it) }, { future.completeExceptionally(it) })
    }
    onUi?.let { consumer -> future.thenAccept { value -> application.invokeLater { if (!expired.asBoolean) consumer.accept(value) } } }
  }
}
