/*
 * Forwards each emitted repository source state to the coordinator, and each emit waits until
 * acceptRepositoryState returns.
 */
package com.intellij.ide.plugins.unified

import kotlinx.coroutines.flow.FlowCollector

internal class UnifiedPluginsPageSourceCoordinatorStartClosure6x1(
  private val coordinator: UnifiedPluginsPageSourceCoordinator,
) : FlowCollector<UnifiedPluginRepositorySourceState> {
  override suspend fun emit(value: UnifiedPluginRepositorySourceState) {
    coordinator.acceptRepositoryState(value)
  }
}
