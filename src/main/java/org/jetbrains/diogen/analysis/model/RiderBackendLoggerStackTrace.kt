/*
 * Parses a .NET exception dump from a deque of log lines into a DotNetStackTrace tree. parse
 * guards parseInternal, which reads one parameter line at a time and shares the deque with its
 * helpers; each helper first has the line pushed back, then consumes it and any quoted
 * continuation lines. Every later "--- EXCEPTION" header closes the exception whose fields were
 * being collected and stores it as a RawException. mapRawExceptionsToDotNetStackTrace then links
 * those by their dotted ExceptionPath into cause chains and complimentary traces. Nested dumps
 * inside Message or BackendExceptionData re-enter parse recursively.
 */
package org.jetbrains.diogen.analysis.model

import org.jetbrains.diogen.analysis.util.AnalysisLogger
import org.jetbrains.diogen.analysis.util.startsWithAny
import org.jetbrains.diogen.analysis.util.substringBetween

/**
 * A parser for .NET exceptions written by the Rider backend logger.
 * The input starts with a `--- EXCEPTION #current/count ...` header, followed by
 * `ExceptionPath = `, `ClassName = `, `Message = `, `StackTraceString = ` and other parameters.
 */
internal object RiderBackendLoggerStackTrace {
    private const val MESSAGE_PARAMETER = "Message = "
    private const val DATA_BACKEND_EXCEPTION_PARAMETER = "Data.BackendExceptionData = "
    private const val STACK_TRACE_PARAMETER = "StackTraceString = "
    private const val EXCEPTION_PATH_PARAMETER = "ExceptionPath = "
    private const val CLASS_NAME_PARAMETER = "ClassName = "
    private const val ORIGIN_PARAMETER = "Origin = "
    private const val ROOT_NAME = "Root"
    private const val FRONTEND_NAME = "Frontend"
    private const val INNER_EXCEPTIONS_ARRAY_NAME = "InnerExceptions"
    private const val EXCEPTION_DATA_NODE = ".Data"
    /**
     * Matched literally, curly quotes included, against the start of an indentation-stripped line.
     */
    private const val RENDERING_ERROR_PARAMETER = "“ERROR RENDERING EXCEPTION” = "
    private const val RENDERING_ERROR_EXCEPTION_PATH = "RENDERING_ERROR"
    /**
     * A value is multiline when its first line has an opening quote but no closing one; it then
     * runs until a line that starts with the closing quote at or below the parameter's indent.
     */
    private const val OPEN_QUOTE = "“"
    private const val CLOSE_QUOTE = "”"

    /**
     * Parameters whose values, including any multiline quoted body, trySkipParams consumes and
     * discards.
     */
    private val skipParams = listOf(
        "ReasonTypeFqn",
        "ReasonText",
        "ReasonMessage"
    )

    /**
     * Keys under which nested traces are kept in complimentaryExceptions; repeated keys get a
     * numeric suffix from addComplimentaryException.
     */
    private const val MESSAGE_EXCEPTION = "Message_Exception"
    private const val BACKEND_EXCEPTION = "Backend_Exception"


    /**
     * Catches any Throwable, including index errors from malformed lines, logs it and returns
     * null; lines already consumed stay removed from the deque.
     */
    fun parse(lines: ArrayDeque<String>, indent: String): DotNetStackTrace? {
        return try {
            parseInternal(lines, indent)
        } catch (e: Throwable) {
            AnalysisLogger.error(e.toString())
            null
        }
    }

    /**
     * Returns null without consuming anything when the first line is not an exception header.
     */
    private fun parseInternal(lines: ArrayDeque<String>, indent: String): DotNetStackTrace? {
        val firstExceptionHeader = (lines.firstOrNull() ?: "").trim()
        if (!firstExceptionHeader.startsWith("--- EXCEPTION ")) return null
        lines.removeFirst()

        // For "--- EXCEPTION #1/2 ..." this gives current 1 and count 2, so a blank line before
        // the second header is skipped, while after that header (current 2) a blank line ends the
        // dump.
        var (current, count) = parseHeader(firstExceptionHeader)
        val rawExceptions = mutableListOf<RawException>()
        var message: String? = null
        var stackTrace: List<XStackFrame>? = null
        var exceptionPath: String? = null
        var className: String? = null
        var isRenderingException = false
        var complimentaryExceptions: MutableMap<String, DotNetStackTrace>? = null
        // Set by the Origin line and read only by later stack trace parsing, so Origin must come
        // before StackTraceString for frames to be parsed as JS.
        var isVsCodeFrontend = false
        while (true) {
            // An exhausted deque yields "", which the check below treats as the end of the dump.
            val rawLine = lines.removeFirstOrNull() ?: ""
            val lineIndent = rawLine.takeWhile { it.isWhitespace() }
            val line = rawLine.substring(lineIndent.length).trimEnd()
            // Ends on a dedent below the base indent, a Java exception marker, a blank line, or
            // when this was the last line in the deque; that last line is then not read as a
            // parameter.
            if (lineIndent.length - indent.length < 0 ||
                line.startsWith("--- JAVA_EXCEPTION ---") ||
                rawLine.isEmpty() || lines.isEmpty()
            ) {
                // Blank lines separating the exceptions of one multi-exception dump are skipped
                // rather than ending it.
                if (current < count && lines.isNotEmpty() &&
                    !line.startsWith("--- JAVA_EXCEPTION ---") &&
                    rawLine.isEmpty()
                ) {
                    continue
                }

                // Only the last exception is checked here; earlier ones are stored with possibly
                // null fields, and the mapping step rejects a missing path.
                if (exceptionPath == null || className == null) {
                    throw DotNetParsingException("exceptionPath == null || className == null")
                }
                rawExceptions += RawException(message ?: "", stackTrace, exceptionPath, className, complimentaryExceptions, isRenderingException)
                // Returns the terminating line (or "" at end of input) to the deque so the caller
                // can read it, for example a following Java exception section.
                lines.addFirst(rawLine)
                // One RawException is stored per header, so with fewer entries than the header's
                // count the dump was cut short.
                if (rawExceptions.size < count) {
                    throw DotNetParsingException("Not all exceptions were parsed")
                }
                return mapRawExceptionsToDotNetStackTrace(rawExceptions)
                    ?: throw DotNetParsingException("Failed to parse stack trace")
            }
            when {
                // A new header closes the exception collected so far; all per-exception fields are
                // reset so nothing leaks into the next one.
                line.startsWith("--- EXCEPTION ") -> {
                    // Add exception to the list
                    rawExceptions.add(RawException(message, stackTrace, exceptionPath, className, complimentaryExceptions, isRenderingException))
                    // Reset state
                    message = null
                    stackTrace = null
                    exceptionPath = null
                    className = null
                    complimentaryExceptions = null
                    isRenderingException = false
                    current++
                }
                line.startsWith(MESSAGE_PARAMETER) -> {
                    // Message may be multiline and contain .NET stacktrace of a nested exception
                    lines.addFirst(rawLine)
                    val (msg, nestedTrace) = parseMessage(lines, lineIndent)
                    message = msg
                    nestedTrace?.let {
                        message = message ?: ""
                        complimentaryExceptions = addComplimentaryException(complimentaryExceptions, MESSAGE_EXCEPTION, it)
                    }
                }
                // Only a nested trace is kept from this parameter; its text is discarded.
                line.startsWith(DATA_BACKEND_EXCEPTION_PARAMETER) -> {
                    // BackendExceptionData may be multiline and contain .NET stacktrace of a nested exception
                    lines.addFirst(rawLine)
                    val (_, nestedTrace) = parseMessage(lines, lineIndent, DATA_BACKEND_EXCEPTION_PARAMETER)
                    nestedTrace?.let {
                        complimentaryExceptions = addComplimentaryException(complimentaryExceptions, BACKEND_EXCEPTION, it)
                    }
                }
                line.startsWith(STACK_TRACE_PARAMETER) -> {
                    lines.addFirst(rawLine)
                    stackTrace = parseStackTrace(lines, lineIndent, isVsCodeFrontend)
                }
                line.startsWith(EXCEPTION_PATH_PARAMETER) -> {
                    lines.addFirst(rawLine)
                    exceptionPath = parseParam(EXCEPTION_PATH_PARAMETER, lines, lineIndent)
                }
                line.startsWith(CLASS_NAME_PARAMETER) -> {
                    lines.addFirst(rawLine)
                    className = parseParam(CLASS_NAME_PARAMETER, lines, lineIndent)
                }
                // The quoted rendering-error text is read as stack frames and flagged, so mapping
                // attaches it to the exception mapped just before it.
                line.startsWith(RENDERING_ERROR_PARAMETER) -> {
                    lines.addFirst(rawLine)
                    stackTrace = parseStackTrace(lines, lineIndent, isVsCodeFrontend, RENDERING_ERROR_PARAMETER)
                    exceptionPath = RENDERING_ERROR_EXCEPTION_PATH
                    isRenderingException = true
                }
                // Not pushed back: the Origin line is already consumed and has no multiline value.
                line.startsWith(ORIGIN_PARAMETER) -> {
                    isVsCodeFrontend = line.contains(FRONTEND_NAME)
                }
                else -> {
                    // The current unknown line is already consumed; this checks the following line
                    // for a parameter in skipParams.
                    trySkipParams(lines, indent)
                }
            }
        }
    }

    private fun mapRawExceptionsToDotNetStackTrace(rawExceptions: List<RawException>): DotNetStackTrace? {
        val exceptionsByPath = mutableMapOf<String, ExceptionNode>()
        var root: ExceptionNode? = null
        // Exceptions are processed in the order the logger writes them, so for paths "Root",
        // "Root.InnerException" the parent is known when the child is looked up.
        for (rawException in rawExceptions) {
            val exceptionPath = rawException.exceptionPath
            if (rawException.isRenderingException) {
                // mutableMapOf keeps insertion order, so last() is the most recently mapped
                // exception; with none mapped yet it throws and parse returns null.
                val exceptionNode = exceptionsByPath.values.last()
                exceptionNode.addComplimentaryTrace(RENDERING_ERROR_EXCEPTION_PATH, ExceptionNode(rawException))
                continue
            }
            // Paths must be non-blank, unique and contain "Root", since parents are found by
            // trimming trailing segments.
            if (exceptionPath.isNullOrBlank() ||
                exceptionsByPath.containsKey(exceptionPath) ||
                !exceptionPath.contains(ROOT_NAME)
            ) {
                throw DotNetParsingException("Invalid exception path: '${rawException.exceptionPath}'")
            }
            val currentNode = ExceptionNode(rawException)
            exceptionsByPath[exceptionPath] = currentNode
            if (exceptionPath == ROOT_NAME) {
                root = currentNode
                continue
            }
            // "Root.InnerException" has parent "Root" and becomes its cause;
            // "Root.InnerExceptions.0" skips the array node and is added to "Root" as a
            // complimentary trace; "Root.Data.X" has no node "Root.Data", so it is attached to
            // "Root".
            val parentExceptionPath = exceptionPath.substringBeforeLast('.')
            if (parentExceptionPath.endsWith(INNER_EXCEPTIONS_ARRAY_NAME)) {
                // Find node really exist, skip special node of InnerException
                val parent = exceptionsByPath[parentExceptionPath.substringBeforeLast('.')]
                    ?: throw DotNetParsingException("Parent not found for '${rawException.exceptionPath}'")
                parent.addComplimentaryTrace(exceptionPath, currentNode)
            } else {
                val parentExceptionNode = exceptionsByPath[parentExceptionPath]
                if (parentExceptionNode == null) {
                    // Check existing path in Data node like `Root.Data`
                    val dataParent = parentExceptionPath.substringBefore(EXCEPTION_DATA_NODE, "")
                    val dataParentNode = exceptionsByPath[dataParent]
                        ?: throw DotNetParsingException("Parent not found for '${rawException.exceptionPath}'")
                    dataParentNode.addComplimentaryTrace(exceptionPath, currentNode)
                } else {
                    // Each node takes at most one direct cause; a second direct child is an error.
                    if (parentExceptionNode.cause != null) {
                        throw DotNetParsingException("Cause is already assigned")
                    }
                    parentExceptionNode.cause = currentNode
                }
            }
        }
        // Null when no exception had the exact path "Root"; parseInternal turns that into an
        // exception.
        return root?.toDotNetStackTrace()
    }

    private fun trySkipParams(lines: ArrayDeque<String>, indent: String) {
        val firstLine = lines.firstOrNull()?.trim() ?: return
        // startsWithAny returns null when no prefix matches, leaving the deque untouched.
        firstLine.startsWithAny(skipParams) ?: return
        val rawLine = lines.removeFirst()
        val isMultiline = rawLine.indexOf(OPEN_QUOTE) != -1 && rawLine.indexOf(CLOSE_QUOTE) == -1
        if (!isMultiline) return
        while (lines.isNotEmpty()) {
            val raw = lines.removeFirst()
            val lineIndent = raw.takeWhile { it.isWhitespace() }.length
            // The non-whitespace check keeps raw[lineIndent] in range on all-whitespace lines.
            val isCloseQuote = raw.any { !it.isWhitespace() } && raw[lineIndent] == CLOSE_QUOTE.first()
            if (lineIndent - indent.length <= 0 && isCloseQuote) {
                break
            }
        }
    }

    /**
     * Single-line values are returned with curly quotes trimmed; multiline values join their
     * non-blank lines with newlines and can also yield a nested trace.
     */
    private fun parseMessage(
        lines: ArrayDeque<String>,
        indent: String,
        parameterKey: String = MESSAGE_PARAMETER
    ): Pair<String, DotNetStackTrace?> {
        val rawLine = lines.removeFirst()
        val isMultiline = rawLine.indexOf(OPEN_QUOTE) != -1 && rawLine.indexOf(CLOSE_QUOTE) == -1
        val firstValueLine = rawLine.substringAfter(parameterKey)
            .trim(OPEN_QUOTE.first(), CLOSE_QUOTE.first())
        if (!isMultiline) {
            return firstValueLine to null
        }
        val sb = StringBuilder(firstValueLine)
        var trace: DotNetStackTrace? = null
        while (lines.isNotEmpty()) {
            val raw = lines.removeFirst()
            val lineIndent = raw.takeWhile { it.isWhitespace() }
            val line = raw.substring(lineIndent.length).trimEnd()
            if (lineIndent.length - indent.length <= 0 && line.startsWith(CLOSE_QUOTE)) {
                break
            }
            if (line.startsWith("--- EXCEPTION ")) {
                // The header is pushed back trimmed so the recursive parse sees it first; that
                // call stops at its own terminator and pushes it back, and a later nested dump
                // replaces an earlier one.
                lines.addFirst(line)
                trace = parse(lines, lineIndent)
                continue
            }
            if (line.startsWith("Exception thrown from request")) {
                sb.append(line)
                // Breaks without scanning for the closing quote because fillStackFrames consumes
                // the remaining lines up to it.
                trace = parseNestedRequestException(lines, lineIndent)
                break
            }
            if (!line.isBlank()) {
                sb.append(line).append('\n')
            }
        }
        return sb.toString().trimEnd() to trace
    }

    private fun parseNestedRequestException(lines: ArrayDeque<String>, lineIndent: String): DotNetStackTrace? {
        val rawLine = (lines.removeFirstOrNull() ?: "").trim()
        if (!rawLine.startsWith("---> ")) {
            return null
        }
        // For "---> System.Exception: boom", dropping the 5-character arrow gives className
        // "System.Exception" and message "boom"; a line without ':' makes substring throw, which
        // parse catches.
        val exceptionWithMessage = rawLine.substring(5).trim()
        val startIndex = exceptionWithMessage.indexOf(':')
        val className = exceptionWithMessage.substring(0, startIndex).trim()
        val message = exceptionWithMessage.substring(startIndex + 1).trim()
        val frames = mutableListOf<XStackFrame>()
        // Frames use the .NET parser because the default frontend flag is false.
        fillStackFrames(lines, lineIndent, frames)
        return DotNetStackTrace(
            ExceptionMessage = message,
            ExceptionTypeFqn = className,
            StackFrames = frames,
            ContextStackFrames = emptyList(),
            Cause = null,
            ComplimentaryTraces = emptyMap()
        )
    }

    /**
     * Unlike parseMessage, multiline values keep each raw line with its indentation and trailing
     * newline, and blank lines are kept.
     */
    private fun parseParam(
        paramName: String,
        lines: ArrayDeque<String>,
        indent: String,
    ): String {
        val rawLine = lines.removeFirst()
        val isMultiline = rawLine.indexOf(OPEN_QUOTE) != -1 && rawLine.indexOf(CLOSE_QUOTE) == -1
        val firstValueLine = rawLine.substringAfter(paramName)
            .trim(OPEN_QUOTE.first(), CLOSE_QUOTE.first())
        if (!isMultiline) {
            return firstValueLine
        }
        val sb = StringBuilder(firstValueLine)
        processLines(lines, indent) {
            sb.append(it).append('\n')
        }
        return sb.toString()
    }

    private fun parseStackTrace(
        lines: ArrayDeque<String>,
        indent: String,
        isVsCodeFrontend: Boolean,
        stacktraceParamName: String = STACK_TRACE_PARAMETER
    ): List<XStackFrame> {
        val frames = mutableListOf<XStackFrame>()
        val rawLine = lines.removeFirst()
        val isMultiline = rawLine.indexOf(OPEN_QUOTE) != -1 && rawLine.indexOf(CLOSE_QUOTE) == -1
        val firstValueLine = rawLine.substringAfter(stacktraceParamName)
            .trim(OPEN_QUOTE.first(), CLOSE_QUOTE.first())
        // Text after the key on the first line may itself be a frame.
        if (firstValueLine.isNotBlank()) {
            val frame = createParser(isVsCodeFrontend).parse(firstValueLine)
            if (frame != null) {
                frames.add(frame)
            }
        }
        if (!isMultiline) {
            return frames
        }
        fillStackFrames(lines, indent, frames, isVsCodeFrontend)
        return frames
    }

    private fun createParser(isVsCodeFrontend: Boolean): StackFrameParser {
        // Lines that the chosen parser cannot read (null result) are dropped by callers.
        return if (isVsCodeFrontend) JsStackFrameParser else DotNetStackFrameParser
    }

    private fun fillStackFrames(
        lines: ArrayDeque<String>,
        indent: String,
        frames: MutableList<XStackFrame>,
        isVsCodeFrontend: Boolean = false
    ) {
        while (lines.isNotEmpty()) {
            val raw = lines.removeFirst()
            val lineIndent = raw.takeWhile { it.isWhitespace() }.length
            val line = raw.substring(lineIndent).trimEnd()
            // Stops at the closing quote at or below the given indent; every other line, blank or
            // not, is offered to the frame parser.
            if (lineIndent - indent.length <= 0 && line.startsWith(CLOSE_QUOTE)) {
                break
            }
            val frame = createParser(isVsCodeFrontend).parse(line)
            if (frame != null) {
                frames.add(frame)
            }
        }
    }

    private fun parseHeader(header: String): Pair<Int, Int> {
        // "--- EXCEPTION #3/5 ..." yields 3 and 5; non-numeric text between the delimiters fails
        // toIntOrNull and throws.
        val current = header.substringBetween("#", "/", "NULL").toIntOrNull()
        val count = header.substringBetween("/", " ", "NULL").toIntOrNull()
        if (current == null || count == null) {
            throw DotNetParsingException("Invalid header: '$header'")
        }
        return current to count
    }

    // Consumes lines until the closing quote at or below the given indent
    private inline fun processLines(
        lines: ArrayDeque<String>,
        indent: String,
        lineHandler: (String) -> Unit
    ) {
        while (lines.isNotEmpty()) {
            val raw = lines.removeFirst()
            val lineIndent = raw.takeWhile { it.isWhitespace() }.length
            val line = raw.substring(lineIndent).trimEnd()
            if (lineIndent - indent.length <= 0 && line.startsWith(CLOSE_QUOTE)) {
                break
            }
            // The raw line is passed with its indentation intact.
            lineHandler(raw)
        }
    }

    /**
     * Mutates and returns the given map, or a new map when it is null; a repeated name gets the
     * lowest free suffix, so the second "Message_Exception" becomes "Message_Exception (2)", the
     * third "(3)".
     */
    internal fun <T : XStackTrace> addComplimentaryException(
        complimentaryExceptions: MutableMap<String, T>?,
        name: String,
        exception: T
    ): MutableMap<String, T> {
        val map = complimentaryExceptions ?: mutableMapOf()
        if (name !in map) {
            map[name] = exception
            return map
        }
        var index = 2
        while ("$name ($index)" in map) {
            index++
        }
        map["$name ($index)"] = exception
        return map
    }
}
