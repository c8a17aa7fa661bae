package org.jetbrains.diogen.analysis.model

/**
 * One exception of a backend-logger block while the tree of causes and complimentary traces is
 * built from the exception paths.
 */
internal class ExceptionNode(private val exception: RawException) {
    var cause: ExceptionNode? = null
    private val complimentary = LinkedHashMap<String, ExceptionNode>()

    /**
     * A later node on the same path replaces the earlier one.
     */
    fun addComplimentaryTrace(path: String, node: ExceptionNode) {
        complimentary[path] = node
    }

    /**
     * Recursive; on a shared key the path-built trace overrides the exception's own.
     */
    fun toDotNetStackTrace(): DotNetStackTrace =
        exception.toDotNetStackTrace(
            cause?.toDotNetStackTrace(),
            exception.complimentaryExceptions.orEmpty() + complimentary.mapValues { it.value.toDotNetStackTrace() },
        )
}
