// Stand-in for the host IDE's search query parser; only its marketplace type is named.
package com.intellij.ide.plugins.newui

class SearchQueryParser {
  class Marketplace
}
