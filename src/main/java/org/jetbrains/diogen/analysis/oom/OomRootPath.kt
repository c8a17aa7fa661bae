package org.jetbrains.diogen.analysis.oom

import org.jetbrains.diogen.analysis.model.XStackTrace

class OomRootPath(message: String) : XStackTrace(message, "", emptyList()) {
    companion object {
        fun parse(text: String): OomRootPath {
            return OomRootPath(
                text.lineSequence().joinToString("\n") { line -> normalizeLambda(line.drop(18)) }
            )
        }

        private val lambdaRegex = Regex("""\${'$'}\${'$'}Lambda\+0x[0-9a-fA-F]+""")
        private fun normalizeLambda(s: String): String = lambdaRegex.replace(s, "\\${'$'}\\${'$'}Lambda+0x0")

        private val fieldOrFunReferences = setOf("Java Frame", "Static field", "Class constant")
        private fun classAndFieldOrFun(className: String?, reference: String): Pair<String?, String?> {
            if (className == null) return null to null
            return if (reference in fieldOrFunReferences) {
                val qualifiedClassName = className.substringBeforeLast('.')
                val fieldOrFun = className.substringAfterLast('.', "")
                qualifiedClassName to fieldOrFun.ifBlank { null }
            } else {
                className to null
            }
        }

        internal fun parseEntry(line: String, clearLambda: Boolean = false): Entry {
            val isRoot = line.startsWith("ROOT: ")
            val withoutRoot = if (isRoot) line.removePrefix("ROOT: ") else line
            val referenceName = withoutRoot.substringBefore(':').trim()
            val fqnClassOrFieldOrFun = withoutRoot.substringAfter(':', "").substringBefore('(').trim()
                .let { if (clearLambda) it.substringBefore("\$\$") else it }
                .ifBlank { null }

            val (qualifiedClassName, fieldOrFun) = classAndFieldOrFun(fqnClassOrFieldOrFun, referenceName)
            val className = qualifiedClassName?.substringAfterLast('.', "")?.ifBlank { null }
            val value = withoutRoot.substringAfter(':', "")
                .substringAfter('(', "")
                .ifBlank { null }
                ?.let { if (isRoot) it.removeSuffix(")") else "($it" }
            return Entry(
                isRoot = isRoot,
                line = line,
                reference = referenceName,
                className = qualifiedClassName,
                simpleClassName = className,
                staticFieldOrFun = fieldOrFun,
                flag = value
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OomRootPath) return false
        return message == other.message
    }

    override fun hashCode(): Int = message.hashCode()

    data class Entry(
        val isRoot: Boolean = false,
        val line: String,
        val reference: String,
        val className: String?,
        val simpleClassName: String?,
        val staticFieldOrFun: String? = null,
        val flag: String? = null,
    ) {
        fun fqnClassOrStaticFieldOrFun(): String? = if (className == null) null else {
            if (staticFieldOrFun == null) className else "$className.$staticFieldOrFun"
        }
    }

    val entries: Sequence<Entry> get() = message.lineSequence().map { parseEntry(it) }
}
