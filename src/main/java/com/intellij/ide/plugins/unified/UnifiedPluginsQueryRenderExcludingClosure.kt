/*
 * Maps any part of a plugin query to its raw text.
 */
package com.intellij.ide.plugins.unified

internal object UnifiedPluginsQueryRenderExcludingClosure : (UnifiedPluginQueryPart) -> String {
  override fun invoke(it: UnifiedPluginQueryPart): String = it.rawText
}
