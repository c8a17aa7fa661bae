/*
 * Eight constants naming kinds of trace; declaration order fixes their ordinals.
 */
package org.jetbrains.diogen.analysis.model

internal enum class TraceKind {
    PRIMARY,
    CAUSED,
    SUPPRESSED,
    COMPLIMENTARY,
    GRADLE_ERROR,
    GRADLE_CAUSE,
    INVALIDATION,
    COROUTINE
}
