package org.jetbrains.diogen.analysis.model

internal data class RawException(
    val message: String?,
    val stackTrace: List<XStackFrame>?,
    val exceptionPath: String?,
    val className: String?,
    val complimentaryExceptions: Map<String, DotNetStackTrace>? = null,
    val isRenderingException: Boolean = false,
) {
    /**
     * Missing message, class name or frames become empty values, and the context frames are always
     * empty here.
     */
    fun toDotNetStackTrace(
        cause: DotNetStackTrace? = null,
        complimentaryTraces: Map<String, DotNetStackTrace> = emptyMap(),
    ): DotNetStackTrace {
        return DotNetStackTrace(
            message.orEmpty(),
            className.orEmpty(),
            stackTrace ?: emptyList(),
            ContextStackFrames = emptyList(),
            Cause = cause,
            ComplimentaryTraces = complimentaryTraces
        )
    }
}
