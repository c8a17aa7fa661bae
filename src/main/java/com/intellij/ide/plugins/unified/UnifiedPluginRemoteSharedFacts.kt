package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginInstallationState
import com.intellij.openapi.extensions.PluginId

/**
 * Facts shared by every marketplace snapshot; [expectedExplanations] tell of expected failures,
 * such as I/O, and [errors] of the others.
 */
internal data class UnifiedPluginRemoteSharedFacts(
  val errors: List<String>,
  val expectedExplanations: List<String>,
  val installationStates: Map<PluginId, PluginInstallationState>,
)
