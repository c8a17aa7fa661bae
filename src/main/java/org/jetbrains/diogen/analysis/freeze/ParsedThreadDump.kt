package org.jetbrains.diogen.analysis.freeze

/**
 * Thread and coroutine entries of a thread dump, in dump order; every [Line] is a view into the
 * one char array of the whole dump.
 */
class ParsedThreadDump(@JvmField val threads: List<ParsedThreadDump.Trace>) {
    /**
     * One physical line of [dump]: [start] includes the leading whitespace, [end] excludes the
     * line break, and [indent] counts the leading spaces and tabs.
     */
    class Line(
        @JvmField val start: Int,
        @JvmField val end: Int,
        @JvmField val indent: Int,
        @JvmField val dump: CharArray,
    ) : CharSequence {
        override val length: Int
            get() = end - start

        /**
         * Indices are relative to [start].
         */
        override fun get(index: Int): Char = dump[start + index]

        /**
         * Unlike the line itself, a sub-sequence is copied into a new String.
         */
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            String(dump, start + startIndex, endIndex - startIndex)

        override fun toString(): String = String(dump, start, end - start)
    }

    /**
     * One thread or coroutine: its header line and every line of the entry, untrimmed.
     */
    class Trace(
        @JvmField val name: Line,
        @JvmField val lines: List<Line>,
        @JvmField val dump: CharArray,
    ) {
        /** Built from the lines, since a sub-trace's lines start later than in the dump. */
        val text: String by lazy {
            buildString {
                append(name)
                for (line in lines) append('\n').append(line)
            }
        }

        override fun toString(): String = text
    }
}

internal const val THREAD_STATE_PREFIX = "java.lang.Thread.State:"

/**
 * Looks for "at " right after the indentation, so tab- and space-indented frames both match.
 */
fun ParsedThreadDump.Line.isFrame(): Boolean = startsWith("at ", indent)

/**
 * A coroutine prints as `Name{State}@hex`, which keeps out jstack lines such as `- locked <0x…>`.
 */
fun ParsedThreadDump.Line.isCoroutineHeader(): Boolean = startsWith("- ", indent) && contains("}@")

fun ParsedThreadDump.Trace.isCoroutine(): Boolean = name.isCoroutineHeader()

/**
 * Coroutine entries never count as the EDT, whatever their name.
 */
fun ParsedThreadDump.Trace.isEDT(): Boolean = !isCoroutine() && extractThreadName(name).startsWith("AWT-EventQueue")

/**
 * The quoted name of a thread or named coroutine; otherwise the header cut before its state, e.g.
 * `BlockingCoroutine{Active}@6f1a2b3c`.
 */
fun extractThreadName(name: CharSequence): String {
    val s = name.toString().trim().removePrefix("- ")
    // Without a closing quote, everything after the opening one is kept.
    if (s.startsWith('"')) return s.substring(1).substringBefore('"')
    // The cut at ", state:" comes first, then the one at " [".
    return s.substringBefore(", state:").substringBefore(" [")
}

/**
 * The `java.lang.Thread.State:` line before the first frame and the detail lines right after it,
 * joined with newlines; null when there is none, as for coroutines.
 */
fun ParsedThreadDump.Trace.extractStateLines(): String? {
    // With no frame line, the whole entry is searched.
    val firstFrame = lines.indexOfFirst { it.isFrame() }.let { if (it < 0) lines.size else it }
    // Only a state line above the first frame counts.
    val stateIndex = (0 until firstFrame).firstOrNull { lines[it].trim().startsWith(THREAD_STATE_PREFIX) } ?: return null
    val stateLines = mutableListOf(lines[stateIndex])
    for (i in stateIndex + 1 until lines.size) {
        val line = lines[i]
        // Details end at the first frame, blank line, coroutine header or "- " line such as "-
        // locked".
        if (line.isFrame() || line.isBlank() || line.isCoroutineHeader() || line.startsWith("- ", line.indent)) break
        stateLines += line
    }
    return stateLines.joinToString("\n")
}
