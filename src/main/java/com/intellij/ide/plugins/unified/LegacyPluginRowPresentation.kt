/*
 * Immutable value pairing a plugins group type with a marketplace flag, compared field by field.
 */
package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.PluginsGroupType

internal data class LegacyPluginRowPresentation(
  val groupType: PluginsGroupType,
  val marketplace: Boolean,
)
