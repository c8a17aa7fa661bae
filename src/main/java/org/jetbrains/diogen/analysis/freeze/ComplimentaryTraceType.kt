/*
 * Labels kinds of supplementary trace sections; each label is both the written header prefix and a
 * key-prefix matcher.
 */
package org.jetbrains.diogen.analysis.freeze

enum class ComplimentaryTraceType(private val prefix: String) {
    EDT("EDT"),
    BLOCKED("BLOCKED"),
    RA("RA"),
    STARVATION("STARVATION"),
    WA_ORIGINATOR("WA_ORIGINATOR");

    fun matches(key: String): Boolean = key.startsWith(prefix)

    override fun toString(): String = prefix
}
