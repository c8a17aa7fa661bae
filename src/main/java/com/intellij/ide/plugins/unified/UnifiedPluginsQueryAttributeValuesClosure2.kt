/*
 * Extracts the value string from an attribute part of a plugin query.
 */
package com.intellij.ide.plugins.unified

internal object UnifiedPluginsQueryAttributeValuesClosure2 : (UnifiedPluginQueryPart.Attribute) -> String {
  override fun invoke(it: UnifiedPluginQueryPart.Attribute): String = it.value
}
