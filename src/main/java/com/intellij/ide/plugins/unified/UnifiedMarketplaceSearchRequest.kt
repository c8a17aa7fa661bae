package com.intellij.ide.plugins.unified

import com.intellij.ide.plugins.newui.SearchQueryParser

/** Parsed marketplace search request. */
data class UnifiedMarketplaceSearchRequest(
  /** Marketplace search query. */
  val parser: SearchQueryParser.Marketplace,
  /** Repositories included with marketplace search requests. */
  val repositories: Set<String>,
  /** Query string used for the marketplace request. */
  val urlQuery: String,
)
