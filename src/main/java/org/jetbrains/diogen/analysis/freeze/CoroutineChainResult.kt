/*
 * Result of a chain walk: the running end trace plus the traces passed.
 */
package org.jetbrains.diogen.analysis.freeze

data class CoroutineChainResult(
    val actualCause: ParsedThreadDump.Trace,
    val blockedChain: List<ParsedThreadDump.Trace>,
)
