/*
 * Turns raw text into a title: a stack trace is parsed and passed to the exception title
 * generator, while a thread dump is parsed, its freeze cause thread found, a callable chosen from
 * it, and that callable formatted.
 */
package org.jetbrains.diogen.titlegen

import org.jetbrains.diogen.analysis.freeze.FreezeAnalyzer
import org.jetbrains.diogen.analysis.freeze.ThreadDumpParser
import org.jetbrains.diogen.analysis.model.XStackTrace

/**
 * Full pipeline: stack trace or thread dump text → formatted title.
 * 
 * Usage:
 *   val title = TitleGenerator.generateExceptionTitle(stackTraceText)
 */
object TitleGenerator {
    /**
     * JvmStatic lets Java callers invoke these as static methods.
     */
    @JvmStatic
    fun generateExceptionTitle(stackTraceText: String): String? {
        // An unparsable trace ends with null rather than an untitled title.
        val trace = XStackTrace.parse(stackTraceText) ?: return null
        return ExceptionTitleGenerator.generateTitle(trace)
    }

    @JvmStatic
    fun generateFreezeTitle(threadDumpText: String): String? {
        val threadDump = ThreadDumpParser.parse(threadDumpText)
        val cause = FreezeAnalyzer.getFreezeCauseThread(threadDump) ?: return null
        val callable = FreezeAnalyzer.selectCallable(cause)
        // The result may still be null, since formatTitle returns a nullable String.
        return FreezeTitleGenerator.formatTitle(callable)
    }
}
