/*
 * Predicate that passes a string only when it has at least one character.
 */
package com.intellij.ide.plugins.unified

internal object UnifiedPluginsQueryAttributeValuesClosure3 : (String) -> Boolean {
  override fun invoke(it: String): Boolean = it.isNotEmpty()
}
