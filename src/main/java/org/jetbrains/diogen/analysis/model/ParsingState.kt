package org.jetbrains.diogen.analysis.model

/**
 * Order follows the parse: message first, then additional message, then trace frames.
 */
internal enum class ParsingState {
    MESSAGE, // Находится в сообщении о проблеме
    MESSAGE_ADDITIONAL, // Находится в дополнительном сообщении или в началвном фрейме для async stack trace
    TRACE // Находится в обыкновенном stack trace или в сообщении для async stack trace
}
