// Stand-in for the host IDE's installation state of a plugin.
package com.intellij.ide.plugins.newui

enum class PluginInstallationState {
  Installed,
  RestartRequired,
}
