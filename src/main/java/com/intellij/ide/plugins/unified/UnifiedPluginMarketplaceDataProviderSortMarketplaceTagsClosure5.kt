/*
 * Reads a map entry's key through a property-reference object used in sorting marketplace tags.
 */
package com.intellij.ide.plugins.unified

import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to Map.Entry.key
internal object UnifiedPluginMarketplaceDataProviderSortMarketplaceTagsClosure5 : PropertyReference1Impl(
  Map.Entry::class.java, "key", "getKey()Ljava/lang/Object;", 0
) {
  /**
   * Non-entry receivers fail the cast.
   */
  override fun get(receiver: Any?): Any? = (receiver as Map.Entry<*, *>).key
}
