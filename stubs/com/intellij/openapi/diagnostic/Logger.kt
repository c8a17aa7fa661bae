// Stand-in for the host IDE's logger: writes to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val delegate: java.util.logging.Logger) {
  fun warn(message: String, t: Throwable?) {
    delegate.log(Level.WARNING, message, t)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger(java.util.logging.Logger.getLogger(T::class.java.name))
