// Stand-in for the host IDE's plugin model: a plugin's id, name and tags.
package com.intellij.ide.plugins.newui

import com.intellij.openapi.extensions.PluginId

class PluginUiModel(val pluginId: PluginId, val name: String, val tags: List<String> = emptyList()) {
  override fun toString(): String = name
}
