/*
 * Forwards each emitted marketplace source state to the coordinator, and each emit waits until
 * acceptMarketplaceState returns.
 */
package com.intellij.ide.plugins.unified

import kotlinx.coroutines.flow.FlowCollector

internal class UnifiedPluginsPageSourceCoordinatorStartClosure5x1(
  private val coordinator: UnifiedPluginsPageSourceCoordinator,
) : FlowCollector<UnifiedPluginMarketplaceSourceState> {
  override suspend fun emit(value: UnifiedPluginMarketplaceSourceState) {
    coordinator.acceptMarketplaceState(value)
  }
}
