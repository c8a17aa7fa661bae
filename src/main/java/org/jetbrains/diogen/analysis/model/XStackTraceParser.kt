package org.jetbrains.diogen.analysis.model

import org.jetbrains.diogen.analysis.util.AnalysisLogger
import org.jetbrains.diogen.analysis.util.fastLineSeq
import org.jetbrains.diogen.analysis.util.stripModulePrefix

private const val BACKEND_LOGGER_HEADER = "--- EXCEPTION "
private const val FRAME_PREFIX = "at "
private const val CAUSED_BY_PREFIX = "Caused by: "
private const val SUPPRESSED_PREFIX = "Suppressed: "
private const val SUPPRESSED_NAME = "Suppressed"
private const val RD_FAULT_CLASS_NAME = "RdFault"
private const val LAMBDA_CLASS = "\$\$Lambda"

private val QUALIFIED_NAME = Regex("""[\w$.]+""")
private val MORE_FRAMES = Regex("""\.\.\. (\d+) more""")
/**
 * Matches "$$Lambda", an optional "$" and digits, then an optional "/" and hex digits with or
 * without "0x".
 */
private val LAMBDA_CLASS_SUFFIX = Regex(Regex.escape(LAMBDA_CLASS) + """(?:\$\d+)?(?:/(?:0x)?[0-9a-fA-F]+)?""")

/**
 * Parses a JVM trace, or hands a backend-logger block to [RiderBackendLoggerStackTrace] and a Go
 * panic to [parseGoTrace]. Returns null for blank text, and logs an error naming [traceName] when
 * the text holds no trace.
 */
internal fun doParse(text: String, cleanupFrames: Boolean, traceName: String): XStackTrace? {
    // A deque, so nested parsers consume from the head and can push lines back.
    val lines = ArrayDeque(text.fastLineSeq().toList())
    while (lines.isNotEmpty() && lines.first().isBlank()) lines.removeFirst()
    val firstLine = lines.firstOrNull() ?: return null
    // Lines after the .NET block, such as a "--- JAVA_EXCEPTION ---" part, are not parsed.
    if (firstLine.trim().startsWith(BACKEND_LOGGER_HEADER)) {
        // The header's leading whitespace is passed on as the block's indent.
        return RiderBackendLoggerStackTrace.parse(lines, firstLine.takeWhile { it.isWhitespace() })
    }
    // Go panics are tried before the JVM format, on the raw text.
    parseGoTrace(text, cleanupFrames)?.let { return it }
    return parseJvmTrace(ParseContext(lines, cleanupFrames, traceName), TraceKind.PRIMARY)
}

/**
 * Strips the module prefix and collapses generated lambda class numbers, so
 * `Foo$$Lambda$123/0x0000000800c4b440.run` and `Foo$$Lambda/0x1.run` both become `Foo$$Lambda.run`.
 */
internal fun String.cleanup(): String = LAMBDA_CLASS_SUFFIX.replace(stripModulePrefix()) { LAMBDA_CLASS }

/**
 * Reads one trace from the head of the deque: a "Caused by:" line takes the rest of the input as
 * the cause, and a "Suppressed:" line the lines indented deeper than it as a complimentary trace.
 */
private fun parseJvmTrace(ctx: ParseContext, kind: TraceKind): XStackTrace? {
    var state = ParsingState.MESSAGE
    var className = ""
    val message = StringBuilder()
    val frames = ArrayList<XStackFrame>()
    val complimentaryTraces = LinkedHashMap<String, XStackTrace>()
    var cause: XStackTrace? = null
    while (true) {
        val rawLine = ctx.lines.removeFirstOrNull() ?: break
        val line = rawLine.trim()
        if (line.isEmpty()) continue
        if (state == ParsingState.MESSAGE) {
            // Needs a space after the colon, so "Foo:bar" is not split.
            val colon = line.indexOf(": ")
            when {
                // E.g. "java.lang.IllegalStateException: boom" gives the class and the message
                // "boom"; a bare qualified name gives the class with no message.
                QUALIFIED_NAME.matches(line) -> className = line
                colon > 0 && QUALIFIED_NAME.matches(line.substring(0, colon)) -> {
                    className = line.substring(0, colon)
                    message.append(line.substring(colon + 2))
                }
                else -> message.append(line)
            }
            // Only the first non-blank line is the header; later non-frame lines extend the
            // message.
            state = ParsingState.MESSAGE_ADDITIONAL
            if (className.substringAfterLast('.') == RD_FAULT_CLASS_NAME && message.isNotEmpty()) {
                // The message is a .NET trace header; its space-indented frames follow, and the
                // tab-indented frames after them are the RdFault's own.
                ctx.lines.addFirst(message.toString())
                cause = RdFaultStackTrace.parse(ctx.lines)
                state = ParsingState.TRACE
            }
            continue
        }
        // "... 12 more" gives More(12).
        val moreFrames = MORE_FRAMES.matchEntire(line)?.groupValues?.get(1)?.toIntOrNull()
        when {
            line.startsWith(CAUSED_BY_PREFIX) -> {
                // The cause consumes the rest of the input, so nothing after a "Caused by:" line
                // joins this trace.
                ctx.lines.addFirst(line.removePrefix(CAUSED_BY_PREFIX))
                cause = parseJvmTrace(ctx, TraceKind.CAUSED)
                break
            }
            line.startsWith(SUPPRESSED_PREFIX) -> {
                val indent = rawLine.indexOfFirst { !it.isWhitespace() }
                val nested = ArrayDeque(listOf(line.removePrefix(SUPPRESSED_PREFIX)))
                // Blank lines stay with the nested block; a line at or left of the "Suppressed:"
                // indent ends it.
                while (ctx.lines.isNotEmpty() && ctx.lines.first().let { it.isBlank() || it.indexOfFirst { c -> !c.isWhitespace() } > indent }) {
                    nested.addLast(ctx.lines.removeFirst())
                }
                val nestedCtx = ParseContext(nested, ctx.cleanupFrames, ctx.traceName, level = ctx.level + 1)
                parseJvmTrace(nestedCtx, TraceKind.SUPPRESSED)?.let {
                    RiderBackendLoggerStackTrace.addComplimentaryException(complimentaryTraces, SUPPRESSED_NAME, it)
                }
                // From here on, unmatched lines become Broken frames, not message text.
                state = ParsingState.TRACE
            }
            line.startsWith(FRAME_PREFIX) -> {
                frames += parseJvmFrame(line.substring(FRAME_PREFIX.length), ctx.cleanupFrames, line)
                state = ParsingState.TRACE
            }
            moreFrames != null -> {
                frames += XStackFrame.More(moreFrames)
                state = ParsingState.TRACE
            }
            // Continuation lines keep their leading whitespace.
            state == ParsingState.MESSAGE_ADDITIONAL -> message.append('\n').append(rawLine.trimEnd())
            else -> frames += XStackFrame.Broken(line)
        }
    }
    if (className.isEmpty() && frames.isEmpty() && cause == null) {
        // Only the primary trace logs; an empty cause or suppressed block just yields null.
        if (kind == TraceKind.PRIMARY) AnalysisLogger.error("No stack trace found in ${ctx.traceName}")
        return null
    }
    return XStackTrace(message.toString(), className, frames, cause = cause, complimentaryTraces = complimentaryTraces)
}

private fun parseJvmFrame(callable: String, cleanupFrames: Boolean, line: String): XStackFrame {
    // An async stack trace marker such as "at --- Async.Stack.Trace ---".
    if (callable.startsWith("---")) return XStackFrame.Async(line)
    // The last '(' splits name from location: "a.B.c(B.java:42)" gives "a.B.c", "B.java" and 42;
    // "(Native Method)" keeps "Native Method" with no line.
    val paren = callable.lastIndexOf('(')
    val name = (if (paren < 0) callable else callable.substring(0, paren)).trim()
    val source = if (paren < 0) null else {
        val location = callable.substring(paren + 1).removeSuffix(")")
        val colon = location.lastIndexOf(':')
        val lineNumber = if (colon < 0) null else location.substring(colon + 1).toIntOrNull()
        if (lineNumber == null) XStackFrameSource(location, null) else XStackFrameSource(location.substring(0, colon), lineNumber)
    }
    return XStackFrame.Callable(if (cleanupFrames) name.cleanup() else name, source)
}
