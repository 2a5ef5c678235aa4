/*
 * Holds the pure rules for diagnostic logging: the three-day window length, whether logging is on,
 * masking of secret-looking fields, and flattening a Throwable into one bounded string.
 */
package com.telvadex.kidtvlock.util.diaglog

import java.io.PrintWriter
import java.io.StringWriter

internal object DiagnosticLogPolicy {
    const val WINDOW_DAYS = 3L
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
     */
    const val WINDOW_MS = WINDOW_DAYS * 24L * 60L * 60L * 1000L

    const val MAX_EXCEPTION_CHARS = 3_500
    private const val PASSCODE_MASK = "[scrubbed]"
    private val SECRET_FIELD_REGEX =
        Regex("""(?i)\b(pass(?:code|word|wd)?|pin|secret|token)\s*[=:]\s*\S+""")

    fun isEnabled(isDebug: Boolean, until: Long, now: Long): Boolean {
        // The comparison is strict, so an until equal to now counts as expired. A stored 0 means
        // off unless debug is set.
        return isDebug || until > now
    }

    fun scrub(message: String): String {
        // Keeps the key as written and replaces the value up to the next whitespace. For example,
        // "PIN: 1234 ok" becomes "PIN=[scrubbed] ok".
        return SECRET_FIELD_REGEX.replace(message) { match ->
            "${match.groupValues[1]}=$PASSCODE_MASK"
        }
    }

    fun formatThrowable(
        event: String,
        threadName: String,
        error: Throwable,
        extra: String = "",
    ): String {
        val summary = buildString {
            append("event=").append(event)
            append(" thread=").append(threadName.ifBlank { "unknown" })
            append(" class=").append(error.javaClass.name)
            error.message
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { append(" message=").append(it.replace('\n', ' ')) }
            if (extra.isNotEmpty()) {
                append(' ').append(extra)
            }
        }
        val rawStack =
            StringWriter().also { stringWriter ->
                PrintWriter(stringWriter).use { printWriter -> error.printStackTrace(printWriter) }
            }.toString()
        // Carriage returns become spaces, while the newlines between stack frames stay.
        val message = summary + '\n' + rawStack.replace('\r', ' ')
        return if (message.length > MAX_EXCEPTION_CHARS) {
            // The marker is added after the cut, so the result can reach 3,500 + 12 = 3,512 chars.
            message.take(MAX_EXCEPTION_CHARS) + "\n[truncated]"
        } else {
            message
        }
    }
}
