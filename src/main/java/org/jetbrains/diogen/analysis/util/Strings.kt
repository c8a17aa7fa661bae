/*
 * Provides string helpers: a lazy line splitter, extraction of text between two delimiters,
 * first-matching-prefix lookup, and measuring or removing a leading run of slash-terminated module
 * segments.
 */
package org.jetbrains.diogen.analysis.util

/**
 * Splits this text into a sequence of lines.
 * Handles both "\r\n" and "\n" line endings.
 */
internal fun CharSequence.fastLineSeq(): Sequence<String> = object : Sequence<String> {
    override fun iterator(): Iterator<String> =
        object : Iterator<String> {
            var pos = 0
            var next = 0
            // hasNext must be called before each next, because next uses the newline index it
            // stores; pos becomes -1 only after the last segment is returned, so "a\n" yields "a"
            // then "", and empty text yields one "".
            override fun hasNext(): Boolean {
                next = this@fastLineSeq.indexOf('\n', pos)
                return pos >= 0
            }

            override fun next(): String = when {
                // The next > 0 guard avoids reading index -1 when the text starts with a newline.
                next > 0 && this@fastLineSeq[next - 1] == '\r' -> // CRLF
                    this@fastLineSeq.subSequence(pos, next - 1).toString().also { pos = next + 1 }

                next >= 0 -> // LF
                    this@fastLineSeq.subSequence(pos, next).toString().also { pos = next + 1 }

                else ->
                    this@fastLineSeq.subSequence(pos, this@fastLineSeq.length).toString().also { pos = -1 }
            }
        }
}

internal fun String.substringBetween(prefix: String, suffix: String, missingDelimiterValue: String = this): String {
    val startIndex = indexOf(prefix)
    // The suffix is searched only after the prefix ends, so "x]a[b]" with "[" and "]" gives "b".
    val endIndex = indexOf(suffix, startIndex + prefix.length)
    return if (startIndex >= 0 && endIndex >= 0) {
        substring(startIndex + prefix.length, endIndex)
    } else {
        missingDelimiterValue
    }
}

/**
 * Returns the first match in list order, not the longest, or null if none matches.
 */
internal fun String.startsWithAny(prefixes: List<String>): String? {
    return prefixes.firstOrNull { this.startsWith(it) }
}

private val MODULE_PREFIX_RE = """(?:[\w.-]*(?:@[\w.+-]+)?/)+""".toRegex()

internal fun CharSequence.modulePrefixLength(): Int = MODULE_PREFIX_RE.matchAt(this, 0)?.value?.length ?: 0

internal fun CharSequence.stripModulePrefix(): CharSequence = subSequence(modulePrefixLength(), length)
