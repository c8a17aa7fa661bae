package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginUiModel

/** The plugins of the custom repositories, by repository. */
internal data class UnifiedPluginRepositorySourceState(
  val pluginsByRepository: Map<String, List<PluginUiModel>>,
  val error: String?,
  val loading: Boolean,
)
