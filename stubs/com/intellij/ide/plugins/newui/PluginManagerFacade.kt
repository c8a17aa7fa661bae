// Stand-in for the host IDE's plugin manager: installed plugins, updates, restrictions and the
// marketplace and repository loaders, all from what it is given.
package com.intellij.ide.plugins.newui

import com.intellij.openapi.extensions.PluginId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

open class PluginManagerFacade(
  installed: List<PluginUiModel>,
  updates: List<PluginUiModel>,
  private val ultimateOnly: Set<PluginId>,
  private val projectSuggestions: suspend () -> List<PluginUiModel>,
  private val staffPicks: suspend () -> List<PluginUiModel>,
  private val customRepositories: suspend () -> Map<String, List<PluginUiModel>>,
) {
  private val mutableInstalled = MutableStateFlow(installed)
  private val mutableUpdates = MutableStateFlow(PluginUpdatesEvent(updates))
  @Volatile
  private var restartRequired: Set<PluginId> = emptySet()

  val installedPlugins: StateFlow<List<PluginUiModel>> = mutableInstalled
  val updates: StateFlow<PluginUpdatesEvent> = mutableUpdates

  open suspend fun findInstalledPlugins(ids: Set<PluginId>): Map<PluginId, PluginUiModel> =
    mutableInstalled.value.filter { it.pluginId in ids }.associateBy { it.pluginId }

  open suspend fun getPluginsRequiresUltimateMap(ids: List<PluginId>): Map<PluginId, Boolean> = ids.associateWith { it in ultimateOnly }

  suspend fun getInstallationStates(): Map<PluginId, PluginInstallationState> =
    mutableInstalled.value.associate {
      it.pluginId to if (it.pluginId in restartRequired) PluginInstallationState.RestartRequired else PluginInstallationState.Installed
    }

  suspend fun loadProjectSuggestions(): List<PluginUiModel> = projectSuggestions()

  suspend fun loadStaffPicks(): List<PluginUiModel> = staffPicks()

  suspend fun loadCustomRepositoryPlugins(): Map<String, List<PluginUiModel>> = customRepositories()

  /** Installs the updates: they replace the installed models and need a restart. */
  internal fun applyUpdates(contexts: List<PluginOperationContext>) {
    val updated = contexts.associate { it.installed.pluginId to it.update }
    restartRequired = restartRequired + updated.keys
    mutableInstalled.value = mutableInstalled.value.map { updated[it.pluginId] ?: it }
    mutableUpdates.value = PluginUpdatesEvent(mutableUpdates.value.updates.filter { it.pluginId !in updated })
  }
}
