// Stand-in for the host IDE's plugin UI host: enabled states from the disabled set it is given, and
// updates applied through the plugin manager stand-in.
package com.intellij.ide.plugins.newui

import com.intellij.openapi.extensions.PluginId
import kotlinx.coroutines.CompletableDeferred

open class LegacyPluginUiHost(private val pluginManager: PluginManagerFacade, private val disabled: Set<PluginId>) {
  private val initialized = CompletableDeferred<Unit>()

  suspend fun awaitSessionInitialization() = initialized.await()

  fun markSessionInitialized() {
    initialized.complete(Unit)
  }

  /** Null when there is no update for the model. */
  fun createPluginUpdateOperationContext(model: PluginUiModel): PluginOperationContext? =
    pluginManager.updates.value.updates.firstOrNull { it.pluginId == model.pluginId }?.let { PluginOperationContext(model, it) }

  open fun runPluginOperations(contexts: List<PluginOperationContext>) {
    pluginManager.applyUpdates(contexts)
  }

  open suspend fun getPluginEnabledStates(models: List<PluginUiModel>): Map<PluginId, Boolean> =
    models.associate { it.pluginId to (it.pluginId !in disabled) }
}
