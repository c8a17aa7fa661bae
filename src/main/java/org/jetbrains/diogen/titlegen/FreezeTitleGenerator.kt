package org.jetbrains.diogen.titlegen

import org.jetbrains.diogen.analysis.freeze.FreezeCallableFormatter

/**
 * Public API for freeze title generation.
 */
object FreezeTitleGenerator {

    fun formatTitle(callable: String?): String? {
        // May return null; this passes the formatter's result through unchanged.
        return FreezeCallableFormatter.format(callable)
    }
}
