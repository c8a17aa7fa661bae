// Stand-in for the host IDE's plugin manager statistics: counts search resets and logs them.
package com.intellij.ide.plugins.marketplace.statistics

import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Logger

object PluginManagerUsageCollector {
  private val log = Logger.getLogger(PluginManagerUsageCollector::class.java.name)
  private val searchResets = AtomicInteger()

  fun searchReset() {
    log.info("search reset #${searchResets.incrementAndGet()}")
  }
}
