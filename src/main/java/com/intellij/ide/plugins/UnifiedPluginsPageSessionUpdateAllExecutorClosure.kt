/*
 * Maps a plugin UI model to an update operation context by asking the held host to create one, and
 * returns the host's nullable result unchanged.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.newui.LegacyPluginUiHost
import com.intellij.ide.plugins.newui.PluginOperationContext
import com.intellij.ide.plugins.newui.PluginUiModel

internal class UnifiedPluginsPageSessionUpdateAllExecutorClosure(
  private val host: LegacyPluginUiHost,
) : (PluginUiModel) -> PluginOperationContext? {
  override fun invoke(model: PluginUiModel): PluginOperationContext? {
    return host.createPluginUpdateOperationContext(model)
  }
}
