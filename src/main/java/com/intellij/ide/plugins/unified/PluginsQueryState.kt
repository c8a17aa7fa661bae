package com.intellij.ide.plugins.unified

/**
 * Immutable snapshot of the Find-box query plus the scope it applies to.
 *
 * - [rawQuery] is the text as entered.
 * - [normalizedQuery] is the normalized form of [rawQuery].
 * - [revision] identifies the version of this query state.
 * - [scope] is which view the query is currently active in.
 */
data class PluginsQueryState(
  val rawQuery: String = "",
  val normalizedQuery: String = "",
  val revision: Long = 0L,
  val scope: PluginsQueryScope = PluginsQueryScope.Unified,
)
