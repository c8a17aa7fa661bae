/*
 * Type check that accepts only attribute parts among arbitrary values.
 */
package com.intellij.ide.plugins.unified

object UnifiedPluginsQuerySpecialInlinedFilterIsInstanceClosure2 : (Any?) -> Boolean {
  override fun invoke(it: Any?): Boolean = it is UnifiedPluginQueryPart.Attribute
}
