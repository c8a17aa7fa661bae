package org.jetbrains.diogen.titlegen

import org.jetbrains.diogen.analysis.exception.ExceptionAnalyzer
import org.jetbrains.diogen.analysis.exception.KeyCallableResult
import org.jetbrains.diogen.analysis.model.XStackTrace
import org.jetbrains.diogen.analysis.util.stripModulePrefix

const val TITLE_UNTITLED: String = "Untitled"

/**
 * Upper bound on the characters of a message word shown in an untitled title.
 */
internal const val HINT_MAX_LENGTH = 40

/**
 * Final title generator: applies the main algorithm to a [KeyCallableResult].
 */
object ExceptionTitleGenerator {

    fun generateTitle(
        exceptionClassName: String,
        callable: String?,
        exceptionMessage: String? = null,
        prefix: String? = null
    ): String {
        // Abbreviate the exception name to its upper-case letters
        val className = exceptionClassName.split('.').lastOrNull()
        // A name with no upper-case letters, or an empty one, gives "NA"; e.g.
        // "java.lang.IllegalStateException" gives "ISE".
        val rawAbbreviation = className?.filter { it.isUpperCase() }?.ifEmpty { null } ?: "NA"
        val abbreviated = prefix?.plus(rawAbbreviation) ?: rawAbbreviation

        // Fallback: try exception message if no callable
        if (callable == null) {
            if (!exceptionMessage.isNullOrBlank()) {
                // Only the first whitespace-delimited word of the message is used, cut to
                // HINT_MAX_LENGTH characters.
                val firstWord = exceptionMessage.trim().takeWhile { !it.isWhitespace() }.take(HINT_MAX_LENGTH)
                return "$abbreviated: ${TITLE_UNTITLED} (${firstWord}…)"
            }
            return "$abbreviated: ${TITLE_UNTITLED}"
        }

        // Strip the module prefix ("<module>/" and/or "<module>@<version>/"...) if present
        val cleanCallable = callable.stripModulePrefix().toString()

        // Keep the trailing dot-separated segments (at least two: short class name, method name, etc.)
        val parts = cleanCallable.split('.')
        val shortCallable = if (parts.size > 2) {
            // Starts from the last segment not beginning with '<'; when that is the method, the
            // class is kept by the clamp below.
            val start = parts.indexOfLast { !it.startsWith("<") }
            // Paranoid check to protect against some weird callable strings
            val l = start.coerceIn(0, parts.size - 2)
            parts.subList(l, parts.size).joinToString(".")
        } else {
            cleanCallable
        }

        return "$abbreviated: $shortCallable"
    }

    fun generateTitle(keyCallable: KeyCallableResult?): String =
        if (keyCallable == null) {
            // Without a key callable there is no exception name, so no abbreviation prefix is
            // added.
            TITLE_UNTITLED
        } else generateTitle(
            exceptionClassName = keyCallable.exceptionClassName,
            callable = keyCallable.callable,
            exceptionMessage = keyCallable.exceptionMessage,
            prefix = keyCallable.customPrefix
        )

    /** Generate a title from a raw stack trace, with an optional caller-supplied skip filter. */
    fun generateTitle(trace: XStackTrace, filter: ((String) -> Boolean)? = null): String =
        generateTitle(ExceptionAnalyzer.selectKeyCallable(trace, filter))
}
