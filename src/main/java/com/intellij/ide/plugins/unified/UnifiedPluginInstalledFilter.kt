package com.intellij.ide.plugins.unified

/** A filter of the installed plugins, and the command that stands for it in the query. */
internal enum class UnifiedPluginInstalledFilter(val command: UnifiedPluginQueryCommand) {
  /**
   * Each filter maps to the query command of the same name.
   */
  Enabled(UnifiedPluginQueryCommand.Enabled),
  Disabled(UnifiedPluginQueryCommand.Disabled),
  Updates(UnifiedPluginQueryCommand.Updates),
}
