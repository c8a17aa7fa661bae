package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginUiModel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Loads project suggestions and Staff Picks concurrently: emits the first source's result, then
 * both combined. A failing source gives an empty result with its error.
 */
internal fun loadMergedSuggestedPlugins(
  loadProjectSuggestions: suspend () -> UnifiedPluginMarketplaceFetchResult,
  loadStaffPicks: suspend () -> UnifiedPluginMarketplaceFetchResult,
  onFailure: (source: String, cause: Throwable) -> Unit,
): Flow<UnifiedPluginMarketplaceFetchResult> = flow {
  // The flow completes only after the coroutineScope and every child it starts have finished.
  coroutineScope(UnifiedPluginMarketplaceDataProviderLoadMergedSuggestedPluginsClosure2x1(loadProjectSuggestions, onFailure, loadStaffPicks, this@flow))
}

/**
 * Any failure other than cancellation is reported through onFailure and becomes an empty result
 * whose error names the source.
 */
internal suspend fun loadSuggestedSource(
  source: String,
  load: suspend () -> UnifiedPluginMarketplaceFetchResult,
  onFailure: (source: String, cause: Throwable) -> Unit,
): UnifiedPluginMarketplaceFetchResult =
  try {
    load()
  }
  catch (e: CancellationException) {
    // Cancellation is rethrown so the caller's scope still stops.
    throw e
  }
  catch (e: Exception) {
    onFailure(source, e)
    UnifiedPluginMarketplaceFetchResult(entries = emptyList(), error = "Could not load $source: ${e.message}")
  }

/** Both sources' entries, duplicates kept, and their errors one per line. */
internal fun combineSuggestedPluginResults(
  projectSuggestions: UnifiedPluginMarketplaceFetchResult,
  staffPicks: UnifiedPluginMarketplaceFetchResult,
): UnifiedPluginMarketplaceFetchResult {
  // Errors come in the order project suggestions, then Staff Picks. With none, error is null
  // rather than an empty string.
  val errors = listOf(projectSuggestions, staffPicks).mapNotNull(UnifiedPluginMarketplaceDataProviderCombineSuggestedPluginResultsErrorsClosure2)
  return UnifiedPluginMarketplaceFetchResult(
    entries = projectSuggestions.entries + staffPicks.entries,
    error = errors.joinToString("\n").ifEmpty { null },
  )
}

/** The tags of the models, the most used first, then by name. */
@Suppress("UNCHECKED_CAST")
internal fun sortMarketplaceTags(models: List<PluginUiModel>): List<String> =
  models.flatMap { it.tags }.groupingBy { it }.eachCount().entries
    .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
    .map(UnifiedPluginMarketplaceDataProviderSortMarketplaceTagsClosure5) as List<String>
