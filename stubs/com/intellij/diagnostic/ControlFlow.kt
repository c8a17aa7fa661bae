// Stand-in for the host IDE's control-flow exception check: cancellation is the only one here.
package com.intellij.diagnostic

import kotlin.coroutines.cancellation.CancellationException

fun rethrowControlFlowException(e: Throwable) {
  if (e is CancellationException) throw e
}
