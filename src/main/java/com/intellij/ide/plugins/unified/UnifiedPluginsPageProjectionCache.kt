package com.intellij.ide.plugins.unified

/**
 * The sections of the last projection, each with the source states it was built from, for the
 * query it was built for.
 */
internal class UnifiedPluginsPageProjectionCache(
  val normalizedQuery: String,
  val sections: Map<UnifiedPluginSectionId, Pair<List<Any>, UnifiedPluginsPageSection>>,
)
