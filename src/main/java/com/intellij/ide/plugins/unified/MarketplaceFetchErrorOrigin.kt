package com.intellij.ide.plugins.unified

/**
 * Tells apart two origins of a marketplace fetch error: Source and CustomRepository.
 */
enum class MarketplaceFetchErrorOrigin {
  Source,
  CustomRepository,
}
