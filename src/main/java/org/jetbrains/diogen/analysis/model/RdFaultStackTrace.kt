/*
 * Parses a .NET-style fault report into a DotNetStackTrace, taking lines one at a time from the
 * front of a deque. The first line gives the exception class and message. Later lines become
 * frames until a blank line, the end of input or a tab-indented line, which is put back for the
 * caller. Failures are logged and yield null.
 */
package org.jetbrains.diogen.analysis.model

import org.jetbrains.diogen.analysis.util.AnalysisLogger

internal object RdFaultStackTrace {

    /**
     * Lines removed before a failure stay removed, so the deque can be left partly consumed when
     * null is returned.
     */
    fun parse(lines: ArrayDeque<String>): DotNetStackTrace? {
        return try {
            parseInternal(lines)
        }
        catch (ex: Throwable) {
            AnalysisLogger.error(ex.toString())
            return null
        }
    }

    private fun parseInternal(lines: ArrayDeque<String>): DotNetStackTrace {
        val rdMessageLine = lines.removeFirstOrNull() ?: throw DotNetParsingException("Empty stack trace")
        // "System.IO.IOException: Disk full" gives class "System.IO.IOException" and message "Disk
        // full"; a leading colon would leave an empty class name, so it is rejected.
        val colonIndex = rdMessageLine.indexOf(':')
        if (colonIndex <= 0) {
            throw DotNetParsingException("No ':' in stack trace: '${rdMessageLine}'")
        }

        val exceptionMessage = rdMessageLine.substring(colonIndex + 1).trimStart()
        val exceptionClassName = rdMessageLine.substring(0, colonIndex)

        val sb = StringBuilder(exceptionMessage)
        val frames = ArrayList<XStackFrame>()

        while (true) {
            // An exhausted deque reads as an empty line, which ends the loop below.
            val rawLine = lines.removeFirstOrNull() ?: ""
            val lineIndent = rawLine.takeWhile { it.isWhitespace() }
            val line = rawLine.substring(lineIndent.length).trimEnd()

            if (rawLine.startsWith("\t")) {
                lines.addFirst(rawLine)
                break
            }

            // An empty line, or the end of the input, ends the trace.
            if (rawLine.isEmpty()) {
                break
            }

            if (line.startsWith("--- End of stack trace from previous location ---")) {
                frames.add(XStackFrame.Async(line.intern()))
            }
            else {
                val parsedFrame = DotNetStackFrameParser.parse(line)
                if (parsedFrame == null) {
                    // Unparsable lines before any frame extend the message; later ones become
                    // callable frames without a source.
                    if (frames.isEmpty()) {
                        sb.append(line).append('\n')
                    }
                    else {
                        frames.add(XStackFrame.Callable(line, null))
                    }
                }
                else {
                    frames.add(parsedFrame)
                }
            }
        }

        val message = sb.toString()
        return DotNetStackTrace(
            message,
            exceptionClassName,
            frames,
            emptyList(),
            null,
            emptyMap(),
        )
    }
}
