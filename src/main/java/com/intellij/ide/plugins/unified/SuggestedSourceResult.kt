package com.intellij.ide.plugins.unified

/** Typed result for one suggested plugins source. */
internal sealed interface SuggestedSourceResult {
  /**
   * Shared by both sources, so callers can read the fetch result without matching on the subtype.
   */
  val value: UnifiedPluginMarketplaceFetchResult

  /** Project-related source result. */
  data class Project(override val value: UnifiedPluginMarketplaceFetchResult) : SuggestedSourceResult

  /** Staff Picks source result. */
  data class StaffPicks(override val value: UnifiedPluginMarketplaceFetchResult) : SuggestedSourceResult
}
