/*
 * Callback that tells the usage collector a search was reset; it takes no arguments and returns
 * nothing.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.marketplace.statistics.PluginManagerUsageCollector

internal class UnifiedPluginsPageSessionPageSourceClosure(
  private val collector: PluginManagerUsageCollector,
) : () -> Unit {
  override fun invoke() {
    collector.searchReset()
  }
}
