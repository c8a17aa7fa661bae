/*
 * Holds a parsed stack trace with its frames, an optional cause and named complimentary traces.
 * Parsing goes through the companion, and causeChain walks the cause links.
 */
package org.jetbrains.diogen.analysis.model

open class XStackTrace(
    @JvmField val message: String,
    @JvmField val exceptionClassName: String,
    @JvmField val frames: List<XStackFrame>,
    @JvmField val threadDumpLocks: List<Pair<String, String>> = emptyList(),
    @JvmField val cause: XStackTrace? = null,
    @JvmField val complimentaryTraces: Map<String, XStackTrace> = emptyMap(),
) {
    companion object {
        /**
         * A null trace name falls back to "stacktrace".
         */
        fun parse(
            text: String,
            cleanupFrames: Boolean = true,
            traceName: String? = null,
        ): XStackTrace? =
            doParse(text, cleanupFrames, traceName ?: "stacktrace")
    }

    /**
     * Starts with this trace and follows cause until it is null.
     */
    fun causeChain(): Sequence<XStackTrace> = generateSequence(this) { it.cause }

    /**
     * Compares class name, frames, cause (recursively) and complimentary traces, but ignores
     * message and thread-dump locks; instances of different runtime classes never compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as XStackTrace

        if (exceptionClassName != other.exceptionClassName) return false
        if (frames != other.frames) return false
        if (cause != other.cause) return false
        if (complimentaryTraces != other.complimentaryTraces) return false

        return true
    }

    override fun hashCode(): Int {
        var result = exceptionClassName.hashCode()
        result = 31 * result + frames.hashCode()
        result = 31 * result + (cause?.hashCode() ?: 0)
        result = 31 * result + complimentaryTraces.hashCode()
        return result
    }
}
