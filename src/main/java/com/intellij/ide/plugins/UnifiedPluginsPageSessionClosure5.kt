/*
 * Suspends until the customizer reports plugin states loaded, and returns at once when the
 * customizer is null.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.newui.PluginManagerCustomizer

internal class UnifiedPluginsPageSessionClosure5(
  private val customizer: PluginManagerCustomizer?,
) : suspend () -> Unit {
  override suspend fun invoke() {
    customizer?.awaitPluginStatesLoaded()
  }
}
