/*
 * Extracts the command carried by a command part of a plugin query.
 */
package com.intellij.ide.plugins.unified

internal object UnifiedPluginsQueryCommandsClosure : (UnifiedPluginQueryPart.Command) -> UnifiedPluginQueryCommand {
  override fun invoke(it: UnifiedPluginQueryPart.Command): UnifiedPluginQueryCommand = it.command
}
