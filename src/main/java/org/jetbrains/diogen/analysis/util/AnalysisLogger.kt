/*
 * Forwards analysis output and error text to two callbacks set by configure; until it is called,
 * both sinks discard their text.
 */
package org.jetbrains.diogen.analysis.util

/** Sink-based logger for analysis and title-generation console output. */
object AnalysisLogger {
    /**
     * Volatile so sinks set by configure on one thread are seen by loggers running on other
     * threads.
     */
    @Volatile
    private var lineSink: (String) -> Unit = {}

    @Volatile
    private var errorSink: (String) -> Unit = {}

    @JvmStatic
    fun configure(line: (String) -> Unit, error: (String) -> Unit) {
        lineSink = line
        errorSink = error
    }

    internal fun println(str: String) = lineSink(str)
    internal fun error(str: String) = errorSink(str)
}
