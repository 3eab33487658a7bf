// Stand-in for the host platform's AppExecutorUtil: the application's shared pool.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val pool = Executors.newCachedThreadPool { Thread(it, "app pool").apply { isDaemon = true } }
  @JvmStatic fun getAppExecutorService(): ExecutorService = pool
}
