@file:JvmName("ExceptionTitleGeneratorKt")

package org.jetbrains.diogen.titlegen

const val TITLE_UNTITLED: String = "Untitled"

/**
 * Upper bound on the characters of a message word shown in an untitled title.
 */
internal const val HINT_MAX_LENGTH = 40
