package com.intellij.openapi.fileChooser.universal

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs a completion job; a failure becomes the Failed state, and the job clears its field when it
 * ends. A cancelled job leaves the field alone: whoever cancelled it already cleared it.
 */
internal class NioPathCompletionLaunchCompletionJobClosure(
  private val block: suspend () -> Unit,
  private val clearJob: () -> Unit,
  private val completion: NioPathCompletion,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val failure = try {
      block()
      null
    }
    catch (e: CancellationException) {
      // Rethrown, so cancellation is neither shown as Failed nor clears the field.
      throw e
    }
    catch (e: Exception) {
      e
    }
    // The state and the field are changed only on the EDT.
    withContext(Dispatchers.EDT) {
      // On success the block has already set the state; only a failure is recorded here.
      if (failure != null) completion.state = NioPathCompletion.State.Failed(failure)
      clearJob()
    }
  }
}
