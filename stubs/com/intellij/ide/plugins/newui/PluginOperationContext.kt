// Stand-in for the host IDE's plugin operation context: an installed plugin and its update.
package com.intellij.ide.plugins.newui

class PluginOperationContext(val installed: PluginUiModel, val update: PluginUiModel)
