package com.intellij.ide.plugins.unified

/** The message of a section that could not load all its content. */
data class PluginSectionError(val message: String)
