package com.intellij.ide.plugins.unified

import com.intellij.openapi.extensions.PluginId

private const val INTERNAL_GROUP_PROPERTY = "unified.plugins.internal.group"

/** A titled group of installed plugins shown in their own section. */
internal data class UnifiedPluginInternalGroup(val title: String, val pluginIds: Set<PluginId>)

/** The group named by the `unified.plugins.internal.group` property (`Title=id1,id2`), or null when unset. */
internal suspend fun loadUnifiedPluginInternalGroup(): UnifiedPluginInternalGroup? {
  /**
   * A value without '=' counts as unset.
   */
  val value = System.getProperty(INTERNAL_GROUP_PROPERTY)?.takeIf { '=' in it } ?: return null
  /**
   * Blank ids are dropped and duplicates merge in the set. `Tools=a, ,b,a` gives the ids a and b.
   */
  val ids = value.substringAfter('=').split(',').map { it.trim() }.filter { it.isNotEmpty() }
  return UnifiedPluginInternalGroup(value.substringBefore('=').trim(), ids.mapTo(LinkedHashSet()) { PluginId.getId(it) })
}
