package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.PluginUiModel

/** The plugins one or more marketplace sources gave, and the error of those that failed. */
internal data class UnifiedPluginMarketplaceFetchResult(val entries: List<PluginUiModel>, val error: String? = null)
