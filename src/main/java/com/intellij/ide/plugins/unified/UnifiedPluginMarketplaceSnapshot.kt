/*
 * Turns the suggested marketplace models and the host's facts into one snapshot of rows for a
 * content revision, together with the errors met and the tag list.
 */
package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginInstallationState
import com.intellij.ide.plugins.newui.PluginUiModel
import com.intellij.ide.plugins.newui.PluginUpdatesEvent
import com.intellij.openapi.extensions.PluginId

/** The marketplace items of one content revision, with the problems met and the tags in use. */
internal data class UnifiedPluginMarketplaceSnapshot(
  val contentRevision: Long,
  val items: List<PluginItemState>,
  val errors: List<String>,
  val expectedExplanations: List<String>,
  val tags: List<String>,
)

/** Drops models without a name; duplicates are left to the snapshot. */
internal fun normalizeMarketplaceModels(models: List<PluginUiModel>): List<PluginUiModel> = models.filter { it.name.isNotBlank() }

internal fun buildMarketplaceSnapshot(
  models: List<PluginUiModel>,
  updatesEvent: PluginUpdatesEvent,
  contentRevision: Long,
  installedModels: Map<PluginId, PluginUiModel>,
  enabledMap: Map<PluginId, Boolean>,
  errors: List<String>,
  expectedExplanations: List<String>,
  installationStates: Map<PluginId, PluginInstallationState>,
  restrictions: Map<PluginId, Boolean>,
): UnifiedPluginMarketplaceSnapshot {
  // The first model of each plugin id wins, and tags are counted from these models only, so a
  // repeated suggestion adds neither a row nor tag counts.
  val distinctModels = models.distinctBy { it.pluginId }
  val items = distinctModels.map { model ->
    val id = model.pluginId
    // Each row's installed, enabled and update flags are looked up in the given maps. A plugin
    // missing from restrictions counts as unrestricted, and one missing from enabledMap gets a
    // null enabled.
    PluginItemState(
      PluginOccurrenceId(UnifiedPluginSectionId.Marketplace, id), model,
      installed = id in installedModels,
      enabled = enabledMap[id],
      updateAvailable = updatesEvent.updates.any { it.pluginId == id },
      requiresUltimate = restrictions[id] == true,
      installationState = installationStates[id],
    )
  }
  return UnifiedPluginMarketplaceSnapshot(contentRevision, items, errors, expectedExplanations, sortMarketplaceTags(distinctModels))
}
