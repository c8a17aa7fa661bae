/*
 * Renders a freeze cause's text followed by sections for related threads: the EDT (only if the
 * cause is not the EDT), then blocked threads, WA originators, RA threads and starvation groups.
 * Every section goes through appendFramesWithHeaderAndState, which writes a header, the thread's
 * state line and only its frame lines. Each header begins with a newline and a dashed rule.
 * Indexed sections number threads from zero within each type, as in BLOCKED0.
 */
package org.jetbrains.diogen.analysis.freeze

fun buildTraceWithComplimentary(result: FreezeAnalysisResult): String? {
    // Without a cause there is nothing to render, so null is returned rather than an empty string.
    val cause = result.cause ?: return null
    return buildString {
        append(cause.text)
        appendComplimentaryTraces(result)
    }
}

fun StringBuilder.appendComplimentaryTraces(result: FreezeAnalysisResult) {
    val cause = result.cause ?: return
    val edt = result.edt

    if (!cause.isEDT() && edt != null) {
        appendFramesWithHeaderAndState(edt) { append("\n---------- ").append(ComplimentaryTraceType.EDT).append(":\n") }
    }

    appendIndexedTraces(ComplimentaryTraceType.BLOCKED, result.blockedThreads)
    appendIndexedTraces(ComplimentaryTraceType.WA_ORIGINATOR, result.waOriginators)
    appendIndexedTraces(ComplimentaryTraceType.RA, result.raThreads)

    result.starvationGroups.forEachIndexed { groupIndex, group ->
        val name = extractThreadName(group.representative.name)
        // Only the representative's frames are written; a group of 3 is headed 'and 2 similar'.
        appendFramesWithHeaderAndState(group.representative) {
            append("\n---------- ")
                .append(ComplimentaryTraceType.STARVATION).append(groupIndex)
                .append(" \"").append(name).append("\"")
                .append(" and ").append(group.count - 1).append(" similar:\n")
        }
    }
}

private fun StringBuilder.appendIndexedTraces(type: ComplimentaryTraceType, threads: List<ParsedThreadDump.Trace>) {
    threads.forEachIndexed { index, thread ->
        appendFramesWithHeaderAndState(thread) {
            append("\n---------- ")
                .append(type).append(index).append(' ')
                .append(thread.name).append(":\n")
        }
    }
}

// The header is written only once, before the state line or the first frame; nothing is written if neither exists.
private inline fun StringBuilder.appendFramesWithHeaderAndState(
    thread: ParsedThreadDump.Trace,
    appendHeader: StringBuilder.() -> Unit,
) {
    var first = true
    val stateLine = thread.extractStateLines()
    if (stateLine != null) {
        appendHeader()
        append(stateLine)
        first = false
    }
    for (l in thread.lines) {
        if (l.isFrame()) {
            // The first frame writes the header instead of a separator. Later frames, and any
            // frame after a state line, are preceded by a newline.
            if (first) {
                appendHeader()
                first = false
            } else {
                append('\n')
            }
            append(l)
        }
    }
}
