package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginInstallationState
import com.intellij.ide.plugins.newui.PluginUiModel

/** One row: a plugin in a section, with what is known of it; [enabled] is null when not installed. */
data class PluginItemState(
  val occurrenceId: PluginOccurrenceId,
  val model: PluginUiModel,
  val installed: Boolean,
  val enabled: Boolean?,
  val updateAvailable: Boolean,
  val requiresUltimate: Boolean = false,
  val installationState: PluginInstallationState? = null,
)
