/*
 * Forwards each emitted local source state to the coordinator, and each emit waits until
 * acceptLocalState returns.
 */
package com.intellij.ide.plugins.unified

import kotlinx.coroutines.flow.FlowCollector

internal class UnifiedPluginsPageSourceCoordinatorStartClosure3x1(
  private val coordinator: UnifiedPluginsPageSourceCoordinator,
) : FlowCollector<UnifiedPluginLocalSourceState> {
  override suspend fun emit(value: UnifiedPluginLocalSourceState) {
    coordinator.acceptLocalState(value)
  }
}
