package com.intellij.ide.plugins.unified

/** What the page shows for one query: its sections in order, and the marketplace tags. */
data class UnifiedPluginsPageState(
  val query: PluginsQueryState,
  val sections: List<UnifiedPluginsPageSection>,
  val marketplaceTags: List<String> = emptyList(),
)
