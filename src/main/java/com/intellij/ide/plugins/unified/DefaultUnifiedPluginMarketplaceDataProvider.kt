package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.LegacyPluginUiHost
import com.intellij.ide.plugins.newui.PluginManagerFacade
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.PluginUpdatesEvent
import com.intellij.openapi.diagnostic.logger
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.withIndex
import kotlinx.coroutines.supervisorScope

/**
 * The marketplace section's data: suggested plugins, enriched with what the host knows of them
 * once [enrichmentReadiness] allows reading it.
 */
internal class DefaultUnifiedPluginMarketplaceDataProvider(
  internal val pluginManager: PluginManagerFacade,
  internal val host: LegacyPluginUiHost,
  private val enrichmentReadiness: suspend () -> Unit,
) {
  suspend fun enrich(
    models: List<PluginUiModel>,
    sharedFacts: UnifiedPluginRemoteSharedFacts,
    updates: PluginUpdatesEvent,
    contentRevision: Long,
  ): UnifiedPluginMarketplaceSnapshot {
    // Suspends until the host's data may be read, before any lookup.
    enrichmentReadiness()
    return coroutineScope(DefaultUnifiedPluginMarketplaceDataProviderEnrichClosure3(models, sharedFacts, updates, contentRevision, this))
  }

  /** A failed lookup leaves the states empty and tells of it: I/O as expected, the rest as errors. */
  suspend fun loadSharedFacts(): UnifiedPluginRemoteSharedFacts = supervisorScope {
    // Under supervisorScope the lookup's failure reaches await as an exception instead of
    // cancelling the scope, so the catches below can turn it into facts.
    val installationStates = async(block = DefaultUnifiedPluginMarketplaceDataProviderLoadSharedFactsInstallationStatesClosure2x1(this@DefaultUnifiedPluginMarketplaceDataProvider))
    try {
      UnifiedPluginRemoteSharedFacts(emptyList(), emptyList(), installationStates.await())
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown rather than reported.
      throw e
    }
    catch (e: IOException) {
      // I/O failures count as expected and go to expectedExplanations. Other failures go to
      // errors.
      UnifiedPluginRemoteSharedFacts(emptyList(), listOf(e.message ?: e.toString()), emptyMap())
    }
    catch (e: Exception) {
      UnifiedPluginRemoteSharedFacts(listOf(e.message ?: e.toString()), emptyList(), emptyMap())
    }
  }

  /**
   * The first state holds the faster source only and is still loading. The shared facts are loaded
   * again when the installed plugins change, as an update may need a restart.
   */
  fun marketplaceStates(): Flow<UnifiedPluginMarketplaceSourceState> = flow {
    // Each enriched snapshot gets a higher revision, the first being 1.
    var revision = 0L
    val results = loadMergedSuggestedPlugins(
      { UnifiedPluginMarketplaceFetchResult(entries = pluginManager.loadProjectSuggestions()) },
      { UnifiedPluginMarketplaceFetchResult(entries = pluginManager.loadStaffPicks()) },
      onFailure = { source, e -> LOG.warn("Could not load $source", e) },
    ).withIndex()
    // combine waits for a value from each flow. A new installed list reloads the shared facts, and
    // any new value enriches again. Index 0 is the first, partial result.
    combine(results, pluginManager.updates, pluginManager.installedPlugins.map { loadSharedFacts() }) { result, updates, facts ->
      UnifiedPluginMarketplaceSourceState(enrich(result.value.entries, facts, updates, ++revision), result.value.error, loading = result.index == 0)
    }.collect { emit(it) }
  }

  private companion object {
    val LOG = logger<DefaultUnifiedPluginMarketplaceDataProvider>()
  }
}
