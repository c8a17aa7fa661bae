/*
 * Walks a freeze cause through coroutine dump entries to the coroutine really running, using text
 * markers in trace names and in nested header lines. A coroutine trace's own name is checked
 * first, then the header lines inside it; a header match is cut out by extractSubTrace into a
 * standalone trace. Lookups return the first match in thread order, and any missing link makes the
 * walk return null.
 */
package org.jetbrains.diogen.analysis.freeze

// Follows: blocking cause -> suspended coroutine with that id -> running coroutine holding the same thisLevelLock.
fun followBlockingCoroutineChain(
    cause: ParsedThreadDump.Trace,
    threads: List<ParsedThreadDump.Trace>,
): CoroutineChainResult? {
    val coroutineId = extractBlockingCoroutineId(cause) ?: return null
    // The id is matched as '@' plus the id, e.g. '@1a2b', alongside the SUSPENDED state text, both
    // as plain substrings.
    val (suspendedTrace, suspendedLine) = findCoroutineById(threads, "@$coroutineId", ", state: SUSPENDED") ?: return null
    val lockId = extractThisLevelLock(suspendedLine) ?: return null
    val runningTrace = findRunningCoroutineByLock(threads, lockId) ?: return null
    // The running holder replaces the cause as the actual one, and the cause and suspended
    // coroutine become the chain.
    return CoroutineChainResult(
        actualCause = runningTrace,
        blockedChain = listOf(cause, suspendedTrace),
    )
}

private fun findCoroutineById(
    threads: List<ParsedThreadDump.Trace>,
    idMarker: String,
    stateMarker: String,
): Pair<ParsedThreadDump.Trace, CharSequence>? {
    for (t in threads) {
        val name = t.name
        // On a whole-trace match the name itself is returned as the text later searched for the
        // lock.
        if (t.isCoroutine() && name.contains(idMarker) && name.contains(stateMarker)) {
            return t to name
        }
        if (t.isCoroutine()) {
            val lines = t.lines
            for (i in lines.indices) {
                val l = lines[i]
                if (l.isCoroutineHeader() && l.contains(idMarker) && l.contains(stateMarker)) {
                    return extractSubTrace(t, i) to l
                }
            }
        }
    }
    return null
}

private fun findRunningCoroutineByLock(
    threads: List<ParsedThreadDump.Trace>,
    lockId: String,
): ParsedThreadDump.Trace? {
    for (t in threads) {
        val name = t.name
        if (t.isCoroutine()) {
            // contains is a cheap pre-filter; the exact comparison rejects lock 'abc12' when
            // looking for 'abc'.
            if (name.contains(RUNNING_COROUTINE_MARKER) && name.contains(lockId) && extractThisLevelLock(name) == lockId) {
                // A name match with no frames falls through to the nested headers below.
                if (t.lines.any { it.isFrame() }) return t
            }
            val lines = t.lines
            for (i in lines.indices) {
                val l = lines[i]
                if (l.isCoroutineHeader() && l.contains(RUNNING_COROUTINE_MARKER) && l.contains(lockId)
                    && extractThisLevelLock(l) == lockId
                ) {
                    // Only a nested header immediately followed by a frame counts.
                    if (i + 1 < lines.size && lines[i + 1].isFrame()) {
                        return extractSubTrace(t, i)
                    }
                }
            }
        }
    }
    return null
}

// Builds a trace from a nested coroutine header and its lines up to the next header, with the header's indent removed.
private fun extractSubTrace(parent: ParsedThreadDump.Trace, lineIndex: Int): ParsedThreadDump.Trace {
    val dump = parent.dump
    val nameLine = parent.lines[lineIndex]
    val strip = nameLine.indent
    val name = ParsedThreadDump.Line(nameLine.start + strip, nameLine.end, 0, dump)
    val parentLines = parent.lines
    val subLines = ArrayList<ParsedThreadDump.Line>(16)
    for (j in (lineIndex + 1) until parentLines.size) {
        val l = parentLines[j]
        // The block ends at the next coroutine header, whatever its depth.
        if (l.isCoroutineHeader()) break
        // Lines shallower than the header lose only their own indent, so indent never goes
        // negative; e.g. strip 4 and indent 6 give indent 2.
        val lineStrip = minOf(strip, l.indent)
        subLines.add(ParsedThreadDump.Line(l.start + lineStrip, l.end, l.indent - lineStrip, dump))
    }
    return ParsedThreadDump.Trace(name, subLines, dump)
}

private inline fun CharSequence.extractUntil(start: Int, isDelimiter: (Char) -> Boolean): String {
    var end = start
    // Stops at the first delimiter or the end; an immediate delimiter yields an empty string.
    while (end < length && !isDelimiter(this[end])) end++
    return subSequence(start, end).toString()
}

fun extractBlockingCoroutineId(trace: ParsedThreadDump.Trace): String? {
    val marker = "on kotlinx.coroutines.BlockingCoroutine@"
    for (line in trace.lines) {
        val idx = line.indexOf(marker)
        // Only the first line with the marker is used; the id runs to the first char at or below
        // space, or to the line end.
        if (idx >= 0) return line.extractUntil(idx + marker.length) { it <= ' ' }
    }
    return null
}

private fun extractThisLevelLock(name: CharSequence): String? {
    val marker = "thisLevelLock="
    val idx = name.indexOf(marker)
    if (idx < 0) return null
    // The value follows the first '@' after the marker, up to a comma, parenthesis, space or
    // bracket: 'thisLevelLock=Lock@5f3a, x' gives '5f3a'; an empty value counts as no lock.
    val atIdx = name.indexOf('@', idx + marker.length)
    if (atIdx < 0) return null
    return name.extractUntil(atIdx + 1) { it == ',' || it == ')' || it == ' ' || it == ']' }
        .takeIf { it.isNotEmpty() }
}
