package com.intellij.openapi.fileChooser.universal

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs [block]; the Loading state appears only if it outlasts the loading delay and [showLoading]
 * still allows it then.
 */
internal class NioPathCompletionWithLoadingStateClosure3<T>(
  private val showLoading: () -> Boolean,
  private val completion: NioPathCompletion,
  private val block: suspend () -> T,
) : suspend (CoroutineScope) -> T {
  override suspend fun invoke(scope: CoroutineScope): T {
    // A child of [scope], so it runs while [block] is still working.
    val loading = scope.launch(Dispatchers.EDT) {
      delay(NioPathCompletion.LOADING_POPUP_DELAY)
      // Checked after the delay, not when loading starts.
      if (showLoading()) completion.state = NioPathCompletion.State.Loading()
    }
    // Cancelled before results or a failure are shown, so Loading can't overwrite them.
    try {
      return block()
    }
    finally {
      // Also runs on failure and cancellation, so no Loading appears after the block has ended.
      loading.cancel()
    }
  }
}
