package com.intellij.ide.plugins.unified

/** The suggested marketplace plugins; [error] tells of a source that failed. */
internal data class UnifiedPluginMarketplaceSourceState(
  val snapshot: UnifiedPluginMarketplaceSnapshot?,
  val error: String?,
  val loading: Boolean,
)
