/*
 * Mutable state for one trace parse: the line queue, cleanup flag, name, properties, level and a
 * stack of bracket ints.
 */
package org.jetbrains.diogen.analysis.model

internal class ParseContext(
    @JvmField val lines: ArrayDeque<String>,
    @JvmField val cleanupFrames: Boolean,
    @JvmField val traceName: String,
    @JvmField val props: MutableMap<String, String> = mutableMapOf(),
    @JvmField var level: Int = 0,
    @JvmField val bracketOpened: ArrayDeque<Int> = ArrayDeque(),
)
