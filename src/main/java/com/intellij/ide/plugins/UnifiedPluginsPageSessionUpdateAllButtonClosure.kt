/*
 * Callback that forwards each update-all intent it receives to the session's handleUpdateAllIntent
 * without changing it.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.unified.UnifiedPluginUpdateAllIntent

internal class UnifiedPluginsPageSessionUpdateAllButtonClosure(
  private val session: UnifiedPluginsPageSession,
) : (UnifiedPluginUpdateAllIntent) -> Unit {
  override fun invoke(intent: UnifiedPluginUpdateAllIntent) {
    session.handleUpdateAllIntent(intent)
  }
}
