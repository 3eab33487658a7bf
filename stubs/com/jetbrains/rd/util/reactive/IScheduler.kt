// Stand-in for the protocol framework's scheduler: runs actions on its thread.
package com.jetbrains.rd.util.reactive

interface IScheduler {
  fun queue(action: () -> Unit)
}
