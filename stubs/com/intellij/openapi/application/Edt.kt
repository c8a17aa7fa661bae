// Stand-in for the host IDE's EDT dispatcher: hands on to kotlinx-coroutines-swing.
package com.intellij.openapi.application

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

/** Runs on the Swing event dispatch thread. */
val Dispatchers.EDT: CoroutineContext
  get() = Dispatchers.Swing
