/*
 * Tallies a trace group; the constructing trace is its representative and counts once.
 */
package org.jetbrains.diogen.analysis.freeze

internal class GroupAcc(@JvmField val representative: ParsedThreadDump.Trace) {
      @JvmField
      var count: Int = 1
    }
