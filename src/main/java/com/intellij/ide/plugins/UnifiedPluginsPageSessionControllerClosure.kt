/*
 * Stateless predicate that reports whether a category promotion provider is a priority category.
 */
package com.intellij.ide.plugins

internal object UnifiedPluginsPageSessionControllerClosure : (PluginCategoryPromotionProvider) -> Boolean {
  override fun invoke(provider: PluginCategoryPromotionProvider): Boolean {
    return provider.isPriorityCategory()
  }
}
