package com.intellij.ide.plugins.unified

/** The sections of the page, in display order. */
enum class UnifiedPluginSectionId {
  /**
   * The projection lists its sections in this same order.
   */
  Installed,
  Internal,
  Marketplace,
  Repositories,
}
