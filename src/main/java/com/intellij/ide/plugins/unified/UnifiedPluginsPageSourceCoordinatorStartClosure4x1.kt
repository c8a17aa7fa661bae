/*
 * Forwards each emitted internal source state to the coordinator, and each emit waits until
 * acceptInternalState returns.
 */
package com.intellij.ide.plugins.unified

import kotlinx.coroutines.flow.FlowCollector

internal class UnifiedPluginsPageSourceCoordinatorStartClosure4x1(
  private val coordinator: UnifiedPluginsPageSourceCoordinator,
) : FlowCollector<UnifiedPluginInternalSourceState> {
  override suspend fun emit(value: UnifiedPluginInternalSourceState) {
    coordinator.acceptInternalState(value)
  }
}
