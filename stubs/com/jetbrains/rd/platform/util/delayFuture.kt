// Stand-in for the platform's delayed future: completes after a delay.
package com.jetbrains.rd.platform.util

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

fun delayFuture(delay: Duration): CompletableFuture<Void> =
  CompletableFuture.runAsync({}, CompletableFuture.delayedExecutor(delay.toMillis(), TimeUnit.MILLISECONDS))
