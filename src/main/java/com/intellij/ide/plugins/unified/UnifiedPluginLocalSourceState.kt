package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.PluginUpdatesEvent
import com.intellij.openapi.extensions.PluginId

/** The installed plugins, their enabled states and the available updates. */
internal data class UnifiedPluginLocalSourceState(
  val models: List<PluginUiModel>,
  val enabled: Map<PluginId, Boolean>,
  val updates: PluginUpdatesEvent?,
  val loading: Boolean,
)
