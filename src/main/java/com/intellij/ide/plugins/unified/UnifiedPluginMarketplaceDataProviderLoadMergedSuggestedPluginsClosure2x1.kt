/*
 * Runs the project-suggestion and Staff Picks loads as two concurrent coroutines in the given
 * scope, each sending its tagged result into one shared channel. The calling coroutine receives
 * the two results in arrival order, stores whichever source arrived, and emits a merged result
 * each time, so collectors first see a partial merge and then the full one.
 */
package com.intellij.ide.plugins.unified

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Loads both suggestion sources concurrently and emits the combined result after each one arrives.
internal class UnifiedPluginMarketplaceDataProviderLoadMergedSuggestedPluginsClosure2x1(
  private val loadProjectSuggestions: suspend () -> UnifiedPluginMarketplaceFetchResult,
  private val onFailure: (source: String, cause: Throwable) -> Unit,
  private val loadStaffPicks: suspend () -> UnifiedPluginMarketplaceFetchResult,
  private val flowCollector: FlowCollector<UnifiedPluginMarketplaceFetchResult>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Capacity 2 lets both senders complete without waiting for the receiver.
    val sourceResults = Channel<SuggestedSourceResult>(capacity = 2)
    scope.launch {
      val result = loadSuggestedSource(source = "project suggestions", loadProjectSuggestions, onFailure)
      sourceResults.send(SuggestedSourceResult.Project(result))
    }
    scope.launch {
      val result = loadSuggestedSource(source = "Staff Picks", loadStaffPicks, onFailure)
      sourceResults.send(SuggestedSourceResult.StaffPicks(result))
    }

    var projectSuggestions = UnifiedPluginMarketplaceFetchResult(entries = emptyList())
    var staffPicks = UnifiedPluginMarketplaceFetchResult(entries = emptyList())
    // Two receives match the two launches; a source that has not arrived yet stays empty in the
    // first emission.
    repeat(2) {
      when (val result = sourceResults.receive()) {
        is SuggestedSourceResult.Project -> projectSuggestions = result.value
        is SuggestedSourceResult.StaffPicks -> staffPicks = result.value
      }
      flowCollector.emit(combineSuggestedPluginResults(projectSuggestions = projectSuggestions, staffPicks = staffPicks))
    }
  }
}
