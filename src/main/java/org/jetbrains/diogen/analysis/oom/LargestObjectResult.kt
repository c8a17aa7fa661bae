/*
 * Pairs an outcome with the largest heap object, which may be null, plus optional heap sizes,
 * report reason and GC root size, all defaulting to null.
 */
package org.jetbrains.diogen.analysis.oom

public data class LargestObjectResult(
  public val largestObject: HeapObject?,
  public val outcome: LargestObjectOutcome,
  public val maximumHeapSizeBytes: Long? = null,
  public val committedHeapSizeBytes: Long? = null,
  public val freeHeapSizeBytes: Long? = null,
  public val reportReason: OomReportReason? = null,
  public val gcRootSizeBytes: Long? = null,
)
