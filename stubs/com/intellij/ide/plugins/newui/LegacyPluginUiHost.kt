// Stand-in for the host IDE's plugin UI host: enabled states from the disabled set it is given.
package com.intellij.ide.plugins.newui

import com.intellij.openapi.extensions.PluginId

open class LegacyPluginUiHost(private val pluginManager: PluginManagerFacade, private val disabled: Set<PluginId>) {
  open suspend fun getPluginEnabledStates(models: List<PluginUiModel>): Map<PluginId, Boolean> =
    models.associate { it.pluginId to (it.pluginId !in disabled) }
}
