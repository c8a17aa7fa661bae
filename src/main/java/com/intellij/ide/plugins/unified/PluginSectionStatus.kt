package com.intellij.ide.plugins.unified

/** Describes whether one data source section is ready, loading, degraded, or failed. */
sealed interface PluginSectionStatus {
  /** Indicates that the section can display its current results. */
  data object Ready : PluginSectionStatus

  /** Indicates that the section is loading and may continue to show stale results. */
  data class Loading(val showingStaleContent: Boolean) : PluginSectionStatus

  /** Indicates that the section failed partially and still carries the error. */
  data class Degraded(
    val error: PluginSectionError,
  ) : PluginSectionStatus

  /** Indicates that the section failed with the given error. */
  data class Failed(
    val error: PluginSectionError,
  ) : PluginSectionStatus
}
