/*
 * Suspending readiness gate that awaits plugin-state readiness first and then
 * session-initialization readiness for the session's host.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.newui.LegacyPluginUiHost

internal class UnifiedPluginsPageSessionEnrichmentReadinessClosure(
  private val pluginStatesReadiness: suspend () -> Unit,
  private val sessionInitializationReadiness: suspend (LegacyPluginUiHost) -> Unit,
  private val session: UnifiedPluginsPageSession,
) : suspend () -> Unit {
  override suspend fun invoke() {
    pluginStatesReadiness()
    // This runs only after the first await returns, so the session host is read once plugin states
    // are ready.
    sessionInitializationReadiness(session.host)
  }
}
