@file:JvmName("OomReportAnalyzerKt")

package org.jetbrains.diogen.analysis.oom

import java.nio.CharBuffer

/**
 * The action returns false to stop early; "\r" is dropped so CRLF text splits the same as LF.
 */
fun CharBuffer.forEachLine(action: (String) -> Boolean) {
    val line = StringBuilder()

    while (hasRemaining()) {
        when (val c = get()) {
            '\n' -> {
                if (!action(line.toString())) return
                line.clear()
            }
            '\r' -> Unit
            else -> line.append(c)
        }
    }

    // A final line without a trailing newline is still passed on; an empty trailing line is not.
    if (line.isNotEmpty() && !action(line.toString())) return
}
