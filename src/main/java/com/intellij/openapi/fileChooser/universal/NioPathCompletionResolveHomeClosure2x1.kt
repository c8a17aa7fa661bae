package com.intellij.openapi.fileChooser.universal

import kotlinx.coroutines.CoroutineScope

/**
 * On the EDT, once home is known: stores it and retries the refresh that waited for it, with the
 * text typed meanwhile.
 */
internal class NioPathCompletionResolveHomeClosure2x1(
  private val completion: NioPathCompletion,
  private val resolved: NioPathCompletion.Home,
  private val trigger: NioPathCompletion.Trigger,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // This job is done, so the refresh must not cancel it.
    completion.homeJob = null
    // Home is stored before the refresh, so the refresh does not wait for it again.
    completion.home = resolved
    completion.refresh(trigger)
  }
}
