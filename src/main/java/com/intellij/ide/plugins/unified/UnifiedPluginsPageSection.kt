package com.intellij.ide.plugins.unified

/** One section of the page with the items that match the query. */
data class UnifiedPluginsPageSection(
  val id: UnifiedPluginSectionId,
  val title: String,
  val status: PluginSectionStatus,
  val items: List<PluginItemState>,
)
