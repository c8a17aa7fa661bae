/*
 * Pairs a Java thread state name with an optional detail string.
 */
package org.jetbrains.diogen.analysis.freeze

internal data class JavaThreadState(
  val state: String,
  val detail: String?,
)
