package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginUiModel

/** The installed models to update, from the update-all button. */
internal data class UnifiedPluginUpdateAllIntent(val models: List<PluginUiModel>)
