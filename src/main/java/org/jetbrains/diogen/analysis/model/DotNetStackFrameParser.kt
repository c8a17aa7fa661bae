/*
 * Turns one .NET frame line into a callable frame, or null when the line lacks the "at " prefix.
 * The signature up to its first '(' gives the name, and a trailing location gives the file name
 * and line number.
 */
package org.jetbrains.diogen.analysis.model

object DotNetStackFrameParser : StackFrameParser {
    private const val FRAME_PREFIX = "at "
    private const val LOCATION_SEPARATOR = ") in "
    private const val LINE_MARKER = ":line "

    // Parses frames like:
    // "at Ns.Type.Method(Arg a) in /src/Dir/File.cs:line 42"
    // "at Ns.Type.Method()"
    override fun parse(rawStackFrameLine: String): XStackFrame? {
        if (!rawStackFrameLine.startsWith(FRAME_PREFIX)) return null
        val line = rawStackFrameLine.substring(FRAME_PREFIX.length).trim()
        val locationIndex = line.lastIndexOf(LOCATION_SEPARATOR)
        val signature = if (locationIndex < 0) line else line.substring(0, locationIndex + 1)
        val name = signature.substringBefore('(').trim()
        if (locationIndex < 0) return XStackFrame.Callable(name.intern(), null)

        // Only the file name after the last '/' or '\' is kept.
        val location = line.substring(locationIndex + LOCATION_SEPARATOR.length)
        val path = location.substringBeforeLast(LINE_MARKER)
        val fileName = path.substring(path.lastIndexOfAny(charArrayOf('/', '\\')) + 1)
        // A missing ":line " marker or a non-numeric number leaves the line null, but the file
        // name is kept.
        val lineNumber = if (location.contains(LINE_MARKER)) location.substringAfterLast(LINE_MARKER).trim().toIntOrNull() else null
        return XStackFrame.Callable(name.intern(), XStackFrameSource(fileName.intern(), lineNumber))
    }
}
