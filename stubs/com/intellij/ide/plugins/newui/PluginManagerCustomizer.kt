// Stand-in for the host IDE's plugin manager customizer: tells when the plugin states are loaded.
package com.intellij.ide.plugins.newui

import kotlinx.coroutines.CompletableDeferred

class PluginManagerCustomizer {
  private val loaded = CompletableDeferred<Unit>()

  suspend fun awaitPluginStatesLoaded() = loaded.await()

  fun markPluginStatesLoaded() {
    loaded.complete(Unit)
  }
}
