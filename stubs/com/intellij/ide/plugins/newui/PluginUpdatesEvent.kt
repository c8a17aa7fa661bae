// Stand-in for the host IDE's plugin updates event: the models of the available updates.
package com.intellij.ide.plugins.newui

class PluginUpdatesEvent(val updates: List<PluginUiModel>)
