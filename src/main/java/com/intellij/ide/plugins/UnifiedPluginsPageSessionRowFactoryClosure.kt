/*
 * Callback that passes a list of plugin occurrence ids to the session's selectOccurrences without
 * processing them.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.unified.PluginOccurrenceId

internal class UnifiedPluginsPageSessionRowFactoryClosure(
  private val session: UnifiedPluginsPageSession,
) : (List<PluginOccurrenceId>) -> Unit {
  override fun invoke(occurrences: List<PluginOccurrenceId>) {
    session.selectOccurrences(occurrences)
  }
}
