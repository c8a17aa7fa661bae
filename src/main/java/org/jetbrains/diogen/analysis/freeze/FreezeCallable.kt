package org.jetbrains.diogen.analysis.freeze

/**
 * A callable in freeze analysis: a method reference plus an optional source file name.
 */
data class FreezeCallable(val callable: String, val fileName: String? = null)
