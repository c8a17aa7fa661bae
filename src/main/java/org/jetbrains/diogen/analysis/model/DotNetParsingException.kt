package org.jetbrains.diogen.analysis.model

/**
 * Raised for malformed .NET trace text; the parsers log it and return null.
 */
class DotNetParsingException(message: String) : Exception(message)
