// Stand-in for the host IDE's category promotion extension.
package com.intellij.ide.plugins

interface PluginCategoryPromotionProvider {
  fun isPriorityCategory(): Boolean
}
