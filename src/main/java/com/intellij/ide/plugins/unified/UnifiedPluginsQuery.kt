package com.intellij.ide.plugins.unified

/** A query split into words; commands and attributes are its special parts. */
internal class UnifiedPluginsQuery(val parts: List<UnifiedPluginQueryPart>) {
  /** The non-empty values of the attribute [name]. */
  @Suppress("UNCHECKED_CAST")
  fun attributeValues(name: String): List<String> =
    (parts.filter(UnifiedPluginsQueryAttributeValuesInlinedFilterIsInstanceClosure) as List<UnifiedPluginQueryPart.Attribute>)
      .filter { it.name == name }
      .map(UnifiedPluginsQueryAttributeValuesClosure2)
      .filter(UnifiedPluginsQueryAttributeValuesClosure3)

  /**
   * A command typed more than once appears once.
   */
  val commands: Set<UnifiedPluginQueryCommand>
    get() = parts.filterIsInstance<UnifiedPluginQueryPart.Command>().map(UnifiedPluginsQueryCommandsClosure).toSet()

  /** The commands, then the attributes. */
  val special: List<UnifiedPluginQueryPart>
    get() = parts.filter(UnifiedPluginsQuerySpecialInlinedFilterIsInstanceClosure) + parts.filter(UnifiedPluginsQuerySpecialInlinedFilterIsInstanceClosure2)

  /** The words as typed, without [excluded]; a word is told from an equal one by its position. */
  fun renderExcluding(excluded: Collection<UnifiedPluginQueryPart>): String =
    parts.filter { it !in excluded }.joinToString(" ", transform = UnifiedPluginsQueryRenderExcludingClosure)

  /** This query with [filter]'s command in place of any installed-filter command. */
  fun withInstalledFilter(filter: UnifiedPluginInstalledFilter?): UnifiedPluginsQuery {
    // The commands of every installed filter, not only the one being set.
    val filterCommands = UnifiedPluginInstalledFilter.entries.map { it.command }
    val old = parts.filter(UnifiedPluginsQueryWithInstalledFilterInlinedFilterIsInstanceClosure)
      .filter { (it as UnifiedPluginQueryPart.Command).command in filterCommands }
    // The rest is re-parsed, so every atom gets its position in the new text; ifEmpty keeps a lone
    // filter token from getting a leading space, and a null filter only removes.
    return parse(listOfNotNull(renderExcluding(old).ifEmpty { null }, filter?.command?.token).joinToString(" "))
  }

  companion object {
    private const val TAG_ATTRIBUTE = "tag"

    /**
     * The atom range is end-exclusive: a word at 0..2 gets end 3.
     */
    fun parse(rawQuery: String): UnifiedPluginsQuery =
      UnifiedPluginsQuery(Regex("\\S+").findAll(rawQuery).map { match ->
        val atom = QueryAtom(match.range.first, match.range.last + 1, match.value)
        // Commands match whole words ignoring case, and win over the tag prefix.
        val command = UnifiedPluginQueryCommand.entries.firstOrNull { it.token.equals(match.value, ignoreCase = true) }
        when {
          command != null -> UnifiedPluginQueryPart.Command(atom, command)
          // "TAG:Foo" gives the name "tag" and the value "Foo"; a bare "tag:" gives an empty
          // value, which attributeValues drops.
          match.value.startsWith("$TAG_ATTRIBUTE:", ignoreCase = true) ->
            UnifiedPluginQueryPart.Attribute(atom, TAG_ATTRIBUTE, match.value.substring(TAG_ATTRIBUTE.length + 1))
          else -> UnifiedPluginQueryPart.Text(atom)
        }
      }.toList())
  }
}
