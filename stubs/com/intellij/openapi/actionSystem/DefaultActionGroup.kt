// Stand-in for the host IDE's action group; only the type is named.
package com.intellij.openapi.actionSystem

open class DefaultActionGroup
