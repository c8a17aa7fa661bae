package com.intellij.ide.plugins.unified

/**
 * Which plugin view a query applies to; carried in PluginsQueryState.
 */
enum class PluginsQueryScope {
  /** Search across the unified Plugins surface. */
  Unified,

  /** Search within the installed plugins. */
  Installed,

  /** Search within the marketplace. */
  Marketplace,
}
