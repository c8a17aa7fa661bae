/*
 * Type check that accepts only command parts, for filtering query parts by kind.
 */
package com.intellij.ide.plugins.unified

object UnifiedPluginsQueryWithInstalledFilterInlinedFilterIsInstanceClosure : (Any?) -> Boolean {
  override fun invoke(it: Any?): Boolean = it is UnifiedPluginQueryPart.Command
}
