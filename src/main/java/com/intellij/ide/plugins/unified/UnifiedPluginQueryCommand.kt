package com.intellij.ide.plugins.unified

/** A query word that filters by state, as typed. */
internal enum class UnifiedPluginQueryCommand(val token: String) {
  /**
   * Each token includes its leading slash.
   */
  Enabled("/enabled"),
  Disabled("/disabled"),
  Updates("/updates"),
}
