/*
 * Supplies plugin installation states keyed by plugin ID, as a suspend function that asks the
 * provider's plugin manager; the scope it receives goes unused.
 */
package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginInstallationState
import com.intellij.openapi.extensions.PluginId
import kotlinx.coroutines.CoroutineScope

internal class DefaultUnifiedPluginMarketplaceDataProviderLoadSharedFactsInstallationStatesClosure2x1(
    private val provider: DefaultUnifiedPluginMarketplaceDataProvider,
) : suspend (CoroutineScope) -> Map<PluginId, PluginInstallationState> {
  override suspend fun invoke(scope: CoroutineScope): Map<PluginId, PluginInstallationState> {
    return provider.pluginManager.getInstallationStates()
  }
}
