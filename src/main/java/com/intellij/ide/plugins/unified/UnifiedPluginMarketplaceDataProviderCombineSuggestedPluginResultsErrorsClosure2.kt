/*
 * Exposes a fetch result's error through a property-reference object, which can serve as a getter
 * when combining suggested plugin results.
 */
package com.intellij.ide.plugins.unified

import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to UnifiedPluginMarketplaceFetchResult.error
internal object UnifiedPluginMarketplaceDataProviderCombineSuggestedPluginResultsErrorsClosure2 : PropertyReference1Impl(
  UnifiedPluginMarketplaceFetchResult::class.java, "error", "getError()Ljava/lang/String;", 0
) {
  /**
   * Unchecked cast: any other receiver type throws.
   */
  override fun get(receiver: Any?): Any? = (receiver as UnifiedPluginMarketplaceFetchResult).error
}
