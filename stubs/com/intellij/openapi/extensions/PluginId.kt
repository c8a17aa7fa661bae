// Stand-in for the host IDE's plugin id: a plugin's id string.
package com.intellij.openapi.extensions

class PluginId private constructor(val idString: String) {
  override fun equals(other: Any?): Boolean = other is PluginId && other.idString == idString

  override fun hashCode(): Int = idString.hashCode()

  override fun toString(): String = idString

  companion object {
    /**
     * Makes a new instance on each call, equal by id string; the IDE keeps one instance per id.
     */
    fun getId(idString: String): PluginId = PluginId(idString)
  }
}
