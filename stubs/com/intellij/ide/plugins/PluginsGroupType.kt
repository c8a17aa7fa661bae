// Stand-in for the host IDE's plugin group type; only the type is named.
package com.intellij.ide.plugins

enum class PluginsGroupType
