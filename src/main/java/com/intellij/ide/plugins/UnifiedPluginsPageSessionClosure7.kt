/*
 * Stateless singleton suspending callback that loads the unified plugin internal group and returns
 * the loader's nullable result unchanged.
 */
package com.intellij.ide.plugins

import com.intellij.ide.plugins.unified.UnifiedPluginInternalGroup
import com.intellij.ide.plugins.unified.loadUnifiedPluginInternalGroup

internal object UnifiedPluginsPageSessionClosure7 : suspend () -> UnifiedPluginInternalGroup? {
  override suspend fun invoke(): UnifiedPluginInternalGroup? {
    return loadUnifiedPluginInternalGroup()
  }
}
