package org.jetbrains.diogen.analysis.freeze

import org.jetbrains.diogen.analysis.freeze.ParsedThreadDump.Line
import org.jetbrains.diogen.analysis.freeze.ParsedThreadDump.Trace

object ThreadDumpParser {
    /**
     * One pass: a quoted thread header or a coroutine header at column 0 opens an entry, a blank
     * line or any other column-0 text closes it, and indented lines join the open entry. Never
     * throws; text without entries gives an empty dump.
     */
    fun parse(text: CharSequence): ParsedThreadDump {
        val dump = text.toString().toCharArray()
        val traces = ArrayList<Trace>()
        var name: Line? = null
        // A fresh list rather than clear(), since the closed Trace keeps the old one.
        var lines = ArrayList<Line>()
        fun close() {
            name?.let { traces += Trace(it, lines, dump) }
            name = null
            lines = ArrayList()
        }

        var start = 0
        // "<=" runs once past the last line break, so a final line without one is still read;
        // empty text gives one empty line.
        while (start <= dump.size) {
            var lineBreak = start
            while (lineBreak < dump.size && dump[lineBreak] != '\n') lineBreak++
            val end = if (lineBreak > start && dump[lineBreak - 1] == '\r') lineBreak - 1 else lineBreak
            var indent = 0
            while (start + indent < end && (dump[start + indent] == ' ' || dump[start + indent] == '\t')) indent++
            val line = Line(start, end, indent, dump)
            when {
                // Whitespace-only lines close the entry; this also keeps line[0] below in range.
                indent == line.length -> close()
                indent == 0 && (line[0] == '"' || line.isCoroutineHeader()) -> {
                    close()
                    name = line
                }
                indent == 0 -> close()
                // Indented lines with no open entry are dropped.
                name != null -> lines += line
            }
            start = lineBreak + 1
        }
        close()
        return ParsedThreadDump(traces)
    }
}
