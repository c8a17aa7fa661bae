// Stand-in for the host IDE's checked action group marker.
package com.intellij.openapi.actionSystem

interface CheckedActionGroup
