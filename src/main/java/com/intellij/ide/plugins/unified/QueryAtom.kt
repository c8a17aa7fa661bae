package com.intellij.ide.plugins.unified

/**
 * A single token of the user's structured query, spanning [start] to [end],
 * with [rawText] holding the token's text.
 */
internal data class QueryAtom(
  val start: Int,
  val end: Int,
  val rawText: String,
)
