// Stand-in for the host IDE's UI scaling: the default screen's scale, 1 when headless.
package com.intellij.util.ui

import java.awt.GraphicsEnvironment

object JBUI {
  @JvmStatic
  fun scale(i: Int): Int {
    if (GraphicsEnvironment.isHeadless()) return i
    val scale = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX
    return (i * scale).toInt()
  }
}
