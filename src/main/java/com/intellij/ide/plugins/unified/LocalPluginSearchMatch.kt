/*
 * Pairs a plugin item state with a numeric relevance score as one value.
 */
package com.intellij.ide.plugins.unified

internal data class LocalPluginSearchMatch(
  val item: PluginItemState,
  val relevance: Double,
)
