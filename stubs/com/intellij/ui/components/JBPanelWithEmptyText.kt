// Stand-in for the host IDE's panel that can show a text when empty.
package com.intellij.ui.components

import javax.swing.JPanel

open class JBPanelWithEmptyText : JPanel()
