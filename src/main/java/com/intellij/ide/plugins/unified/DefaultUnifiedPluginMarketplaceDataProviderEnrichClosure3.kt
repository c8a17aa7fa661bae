/*
 * Turns a list of plugin UI models into a marketplace snapshot by running plugin-manager and host
 * lookups as child coroutines of the scope passed to invoke, then merging their results with the
 * shared facts, update event and content revision.
 */
package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.PluginUpdatesEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class DefaultUnifiedPluginMarketplaceDataProviderEnrichClosure3(
    private val models: List<PluginUiModel>,
    private val sharedFacts: UnifiedPluginRemoteSharedFacts,
    private val updates: PluginUpdatesEvent,
    private val contentRevision: Long,
    private val provider: DefaultUnifiedPluginMarketplaceDataProvider,
) : suspend (CoroutineScope) -> UnifiedPluginMarketplaceSnapshot {
  override suspend fun invoke(scope: CoroutineScope): UnifiedPluginMarketplaceSnapshot {
    val normalizedModels = normalizeMarketplaceModels(models)
    // A LinkedHashSet drops duplicate IDs but keeps the models' order, so each ID is queried once.
    val pluginIds = normalizedModels.mapTo(linkedSetOf()) { it.pluginId }
    // Installed models and restrictions load concurrently; enabled states need the installed models first.
    val installedModelsDeferred = scope.async { provider.pluginManager.findInstalledPlugins(pluginIds) }
    val restrictionsDeferred = scope.async {
      // An empty ID set skips the manager call and yields an empty restriction map.
      if (pluginIds.isEmpty()) emptyMap() else provider.pluginManager.getPluginsRequiresUltimateMap(pluginIds.toList())
    }
    val installed = installedModelsDeferred.await()
    val enabledStatesDeferred = scope.async {
      // With no installed plugins the host is not asked, and the enabled-state map is empty.
      if (installed.isEmpty()) emptyMap() else provider.host.getPluginEnabledStates(installed.values.toList())
    }
    // The remaining deferreds are awaited inside the argument list, so a failure in either
    // surfaces here.
    return buildMarketplaceSnapshot(
      models = normalizedModels,
      updatesEvent = updates,
      contentRevision = contentRevision,
      installedModels = installed,
      enabledMap = enabledStatesDeferred.await(),
      errors = sharedFacts.errors,
      expectedExplanations = sharedFacts.expectedExplanations,
      installationStates = sharedFacts.installationStates,
      restrictions = restrictionsDeferred.await(),
    )
  }
}
