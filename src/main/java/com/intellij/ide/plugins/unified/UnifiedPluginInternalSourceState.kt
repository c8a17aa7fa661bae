package com.intellij.ide.plugins.unified

/** The internal group, null when there is none. */
internal data class UnifiedPluginInternalSourceState(val group: UnifiedPluginInternalGroup?, val loading: Boolean)
