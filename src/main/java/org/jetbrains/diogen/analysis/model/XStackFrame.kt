/*
 * Models stack trace lines as a closed set of frame kinds: counts of elided lines, callable frames
 * with an optional source, unparsed text and async markers. Only the first two override equality
 * and toString.
 */
package org.jetbrains.diogen.analysis.model

sealed class XStackFrame {
    /**
     * Example: `"... 31 more"`
     */
    class More(@JvmField val lineCount: Int) : XStackFrame() {
        override fun toString(): String = "... $lineCount more"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as More

            return lineCount == other.lineCount
        }

        override fun hashCode(): Int {
            return lineCount
        }
    }

    /**
     * Example: `"at kotlin.concurrent.ThreadsKt.thread(Thread.kt:23)"`
     */
    class Callable(@JvmField val name: String, @JvmField val source: XStackFrameSource?) : XStackFrame() {
        override fun toString(): String =
            buildString {
                append("at ")
                append(name)
                if (source != null) {
                    append('(')
                    append(source.fileName)
                    source.line?.let {
                        append(':')
                        append(it)
                    }
                    append(')')
                }
            }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Callable

            // Equality and hash use only the name, so frames that differ only in source compare
            // equal.
            return name == other.name
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }
    }

    /**
     * Example: `"Caused by: java.lang.IllegalStateException: ..."`
     */
    class Broken(val text: String) : XStackFrame()

    class Async(val text: String) : XStackFrame()
}
