/*
 * Parses Go panic text into a GoStackTrace. Lines before the first goroutine header become the
 * message, and the frames are read from that goroutine until the next header or the end. Each
 * function line is paired with the indented location line after it, and "created by" lines become
 * async frames. A single lookahead slot returns a line to the stream when it is not a location.
 * The result is null when there is no header, when any "at " line appears, or when no frames are
 * found.
 */
package org.jetbrains.diogen.analysis.model

import org.jetbrains.diogen.analysis.util.fastLineSeq

const val GO_EXCEPTION_CLASS_NAME = "GoError"

/**
 * A Go panic: the text before the first goroutine header is the message, and the frames are those
 * of that goroutine.
 */
class GoStackTrace(message: String, frames: List<XStackFrame>) : XStackTrace(message, GO_EXCEPTION_CLASS_NAME, frames)

private const val GO_GOROUTINE_PREFIX = "goroutine "

/**
 * Matched against trimmed lines, for example "goroutine 1 [running]:".
 */
private val GO_GOROUTINE_HEADER = Regex("^goroutine \\d+ \\[[^]]+]:$")
private val GO_CREATED_BY = Regex("^created by (.+) in goroutine \\d+$")

private const val GO_PC_OFFSET_MARKER = " +0x"
private const val JVM_FRAME_PREFIX = "at "

fun parseGoTrace(text: String, cleanupFrames: Boolean): GoStackTrace? {
    // Cheap rejection before any line splitting.
    if (!text.contains(GO_GOROUTINE_PREFIX)) return null
    val lines = text.fastLineSeq().iterator()
    val message = StringBuilder()
    var messageLineCount = 0
    var headerFound = false

    while (lines.hasNext()) {
        val line = lines.next()
        val trimmed = line.trim()
        if (isGoGoroutineHeader(trimmed)) {
            headerFound = true
            break
        }
        // An "at " line marks a JVM-style trace, so Go parsing gives up.
        if (trimmed.startsWith(JVM_FRAME_PREFIX)) return null
        // The post-increment puts a newline only between message lines, never before the first.
        if (messageLineCount++ > 0) {
            message.append('\n')
        }
        message.append(line)
    }
    if (!headerFound) return null

    val frames = ArrayList<XStackFrame>()
    var pendingLine: String? = null
    // A pushed-back lookahead line is returned before the iterator advances.
    fun nextLine(): String? = pendingLine?.also { pendingLine = null } ?: if (lines.hasNext()) lines.next() else null

    while (true) {
        val rawLine = nextLine() ?: break
        val line = rawLine.trim()
        if (line.isEmpty()) continue
        if (isGoGoroutineHeader(line)) break
        if (line.startsWith(JVM_FRAME_PREFIX)) return null

        val createdBy = GO_CREATED_BY.matchEntire(line)
        if (createdBy != null) {
            frames.add(XStackFrame.Async(line.intern()))
            val followingLine = nextLine()
            // If the line after "created by" is not an indented location, it is pushed back and
            // parsed as a frame.
            if (followingLine != null && parseGoLocation(followingLine) == null) {
                pendingLine = followingLine
            }
            continue
        }

        // Lines without a balanced trailing parenthesis group are skipped.
        val name = parseGoFunctionName(line) ?: continue
        val followingLine = nextLine()
        val source = parseGoLocation(followingLine)
        if (followingLine != null && source == null) pendingLine = followingLine
        frames.add(
            XStackFrame.Callable(
                name = if (cleanupFrames) name.cleanup() else name,
                source = source,
            ),
        )
    }

    if (frames.isEmpty()) return null
    return GoStackTrace(message.toString().trim(), frames)
}

private fun isGoGoroutineHeader(line: String) = line.startsWith(GO_GOROUTINE_PREFIX) && GO_GOROUTINE_HEADER.matches(line)

private fun parseGoFunctionName(line: String): String? {
    if (!line.endsWith(")")) return null
    var depth = 0
    var open = -1
    for (i in line.indices.reversed()) {
        when (line[i]) {
            ')' -> depth++
            '(' -> if (--depth == 0) {
                open = i
                break
            }
        }
    }
    // Example: "main.(*T).f(0x1)" scans back to the last top-level "(" and yields "main.(*T).f". A
    // leading "(" gives null.
    return if (open > 0) line.substring(0, open).takeIf { it.isNotEmpty() } else null
}

private fun parseGoLocation(rawLine: String?): XStackFrameSource? {
    // Checked on the untrimmed line, so only indented lines count as locations.
    if (rawLine == null || rawLine.isBlank() || !rawLine[0].isWhitespace()) return null
    val loc = rawLine.trim().substringBefore(GO_PC_OFFSET_MARKER)
    val colon = loc.lastIndexOf(':')
    val path = if (colon < 0) loc else loc.substring(0, colon)
    val line = if (colon < 0) null else loc.substring(colon + 1).toIntOrNull()
    return XStackFrameSource(path.substringAfterLast('/'), line)
}
