package org.jetbrains.diogen.analysis.model

/**
 * Shared contract for per-platform frame line parsers.
 */
interface StackFrameParser {
    /**
     *  Tries to parse a stack frame from a raw stack frame line.
     *  If parsing succeeds, the result is returned
     *  If parsing fails, then null is returned
     */
    fun parse(rawStackFrameLine: String): XStackFrame?
}
