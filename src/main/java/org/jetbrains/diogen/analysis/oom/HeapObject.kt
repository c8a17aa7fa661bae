/*
 * Immutable record of a heap object's size, class, description and root path; only module code may
 * construct or copy it.
 */
package org.jetbrains.diogen.analysis.oom

@ConsistentCopyVisibility
public data class HeapObject internal constructor(
  public val sizeInBytes: Long,
  public val className: String,
  public val description: String,
  public val rootPath: String,
  public val lineInRootPath: Int? = null,
)
