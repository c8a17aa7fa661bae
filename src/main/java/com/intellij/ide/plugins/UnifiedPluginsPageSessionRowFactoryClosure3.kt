/*
 * Callback that hands a single occurrence id to the session's selectAllDisplayed and holds only
 * the session reference.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.unified.PluginOccurrenceId

internal class UnifiedPluginsPageSessionRowFactoryClosure3(
  private val session: UnifiedPluginsPageSession,
) : (PluginOccurrenceId) -> Unit {
  override fun invoke(occurrence: PluginOccurrenceId) {
    session.selectAllDisplayed(occurrence)
  }
}
