package com.intellij.ide.plugins.unified

/** One word of a query: plain text, a command or a `name:value` attribute. */
internal sealed interface UnifiedPluginQueryPart {
  /**
   * The word as parsed.
   */
  val atom: QueryAtom

  /**
   * Read from the atom, so it always matches the atom's text for every kind of part.
   */
  val rawText: String
    get() = atom.rawText

  data class Text(override val atom: QueryAtom) : UnifiedPluginQueryPart

  data class Command(override val atom: QueryAtom, val command: UnifiedPluginQueryCommand) : UnifiedPluginQueryPart

  data class Attribute(override val atom: QueryAtom, val name: String, val value: String) : UnifiedPluginQueryPart
}
