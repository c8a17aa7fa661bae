package com.intellij.ide.plugins.unified

import com.intellij.openapi.extensions.PluginId

/** One plugin shown in one section; the same plugin may occur in several sections. */
data class PluginOccurrenceId(val section: UnifiedPluginSectionId, val pluginId: PluginId)
