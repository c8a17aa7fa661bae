/*
 * Defines a plugin action group with no members of its own, marked as CheckedActionGroup so that
 * its child actions can show check marks.
 */
package com.intellij.ide.plugins.unified

import com.intellij.openapi.actionSystem.CheckedActionGroup
import com.intellij.openapi.actionSystem.DefaultActionGroup

internal class SortActionGroup : DefaultActionGroup(), CheckedActionGroup
