package com.intellij.ide.plugins.unified

import com.intellij.ide.IdeBundle

fun pluginResultsAnnouncement(state: UnifiedPluginsPageState): String {
  // Loading takes priority, so no error or count is announced while any section is still loading.
  if (state.sections.any { it.status is PluginSectionStatus.Loading }) {
    return IdeBundle.message("plugins.configurable.results.loading")
  }

  // Only the first degraded or failed section's message is announced, in section order.
  state.sections.firstNotNullOfOrNull { section ->
    when (val status = section.status) {
      is PluginSectionStatus.Degraded -> status.error.message
      is PluginSectionStatus.Failed -> status.error.message
      is PluginSectionStatus.Loading, PluginSectionStatus.Ready -> null
    }
  }?.let { return it }

  // Every section's items are counted, including those from degraded or failed sections.
  val totalItems = state.sections.sumOf { it.items.size }
  return IdeBundle.message("plugins.configurable.results.updated", totalItems)
}
