package org.jetbrains.diogen.analysis.exception

/**
 * The exception and the callable that name a trace; a null callable makes the title fall back to
 * the message.
 */
data class KeyCallableResult(
    val exceptionClassName: String,
    val callable: String?,
    val exceptionMessage: String?,
    val customPrefix: String? = null,
)
