package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginUiModel

/** Plugin row retained with its display model and provenance flags. */
internal data class SidePlugin(
  /** Display model of the plugin. */
  val model: PluginUiModel,
  /** Whether this plugin is present in the runtime plugin set. */
  val hasRuntime: Boolean,
  /** Whether this plugin is staged. */
  val hasStaged: Boolean,
  /** Whether this plugin is bundled. */
  val isBundled: Boolean,
  /** Whether this plugin is an implementation detail. */
  val isImplementationDetail: Boolean,
)
