/*
 * Callback that hands a list of plugin occurrence ids straight to the session's selectOccurrences
 * and keeps no state besides the session.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.unified.PluginOccurrenceId

internal class UnifiedPluginsPageSessionClosure9(
  private val session: UnifiedPluginsPageSession,
) : (List<PluginOccurrenceId>) -> Unit {
  override fun invoke(occurrences: List<PluginOccurrenceId>) {
    session.selectOccurrences(occurrences)
  }
}
