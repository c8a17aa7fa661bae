package org.jetbrains.diogen.analysis.model

import org.jetbrains.diogen.analysis.util.startsWithAny

object JsStackFrameParser : StackFrameParser {
    /**
     * Localized forms of the "at" prefix; a frame line must start with one of them. The first
     * match wins, so "v" follows "ved" and "vid".
     */
    private val atInAllLanguages = "在|at|в|bei|場所|em|w|à|bij|a következő helyen:|위치:|於|en|in|ved|konum:|vid|v".split("|")

    // Parses frames like:
    // "at Anonymous function (https://app.example/rum/sessions/1:1:71)"
    // "在 HTMLButtonElement.onclick (https://app.example:4446/app/1.6538:252:159)"
    // "at Object.<anonymous> (/home/user/project/node_modules/lib/index.js:25:19)"
    override fun parse(rawStackFrameLine: String): XStackFrame? {
        // JS stack traces could be localized
        val prefix = rawStackFrameLine.startsWithAny(atInAllLanguages) ?: return null
        // Strips the matched prefix and the space after it.
        val line = rawStackFrameLine.substringAfter("$prefix ").trim()
        if (line.isEmpty()) return null

        // Locate the enclosed location: (X:line:column)
        val parenOpen = line.lastIndexOf('(')
        // Uses the last parentheses, so a callable name that itself contains "(" keeps it.
        val parenClose = line.lastIndexOf(')')

        if (parenOpen != -1 && parenClose != -1 && parenClose > parenOpen) {
            val callableName = line.substring(0, parenOpen).trim()
            val location = line.substring(parenOpen + 1, parenClose).trim()
            return parseLocation(callableName, location)
        } else {
            // If there’s no enclosing (…) block, assume the whole string is the location,
            // and there’s no callable name.
            return parseLocation("", line)
        }
    }

    /**
     * Never returns null; an unparseable location becomes the file name with no line number.
     */
    private fun parseLocation(callableName: String, location: String): XStackFrame {
        // Parse the location into (fileName, lineNumber, columnNumber)
        val parts = location.split(':')

        if (parts.size >= 3) {
            // Last segment: column number; second-to-last: line number.
            val column = parts.last().toIntOrNull()
            // An unparseable column is ignored; only the line number decides whether this form
            // applies.
            val line = parts[parts.size - 2].toIntOrNull()

            if (line != null) {
                // Re-join everything (minus the last two segments) as the file name.
                val fileName = parts.subList(0, parts.size - 2).joinToString(":")
                return XStackFrame.Callable(
                    name = callableName.intern(),
                    source = XStackFrameSource(
                        fileName.intern(),
                        line
                    )
                )
            }
        } else if (parts.size == 2) {
            // If there are exactly two segments, we assume the format is (fileName:lineNumber)
            val line = parts.last().toIntOrNull()
            // A non-numeric second part falls through to the whole-location fallback.
            if (line != null) {
                val fileName = parts.first()
                return XStackFrame.Callable(
                    name = callableName.intern(),
                    source = XStackFrameSource(
                        fileName.intern(),
                        line
                    )
                )
            }
        }

        // If we cannot parse the location, return a frame with the whole location as file name
        return XStackFrame.Callable(
            name = callableName.intern(),
            source = XStackFrameSource(location.intern(), null)
        )
    }
}
