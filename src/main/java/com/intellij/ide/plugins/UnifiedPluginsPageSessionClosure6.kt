/*
 * Suspending callback that waits until the given host finishes session initialization before it
 * returns.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.newui.LegacyPluginUiHost

internal class UnifiedPluginsPageSessionClosure6 : suspend (LegacyPluginUiHost) -> Unit {
  override suspend fun invoke(host: LegacyPluginUiHost) {
    host.awaitSessionInitialization()
  }
}
