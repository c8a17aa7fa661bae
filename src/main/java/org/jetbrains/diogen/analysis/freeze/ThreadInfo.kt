package org.jetbrains.diogen.analysis.freeze

/**
 * A thread named in a freeze message: its name and the stack trace listed with the message.
 */
internal class ThreadInfo private constructor(@JvmField val trace: ParsedThreadDump.Trace) {
    /**
     * Computed once, when the info is built.
     */
    @JvmField
    val name: String = extractThreadName(trace.name)

    val stackTrace: String
        get() = trace.text

    companion object {
        /**
         * A null trace gives null rather than an info.
         */
        fun of(trace: ParsedThreadDump.Trace?): ThreadInfo? = trace?.let(::ThreadInfo)
    }
}
