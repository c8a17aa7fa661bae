/*
 * Shortens a raw callable for display: everything after the first "$Lambda" is cut, the marker is
 * kept, then any module prefix is stripped. Null stays null.
 */
package org.jetbrains.diogen.analysis.freeze

import org.jetbrains.diogen.analysis.util.stripModulePrefix

object FreezeCallableFormatter {
    fun format(callable: String?): String? {
        if (callable == null) return null
        val lambdaIdx = callable.indexOf("\$Lambda")
        val trimmed =
            if (lambdaIdx < 0) callable else callable.substring(0, lambdaIdx) + "\$Lambda"
        return trimmed.stripModulePrefix().toString()
    }
}
