/*
 * Gates diagnostic logging behind a time window kept in a DiagWindowStore. Each accepted message
 * is scrubbed and handed to a LogSink with a persistent device ID. The window is checked on every
 * log call against the injected clock, so enabling or disabling takes effect at once and tests can
 * supply a fixed time.
 */
package com.telvadex.kidtvlock.util.diaglog

internal class DiagnosticLogManager(
    private val store: DiagWindowStore,
    private val sink: LogSink,
    private val isDebug: Boolean,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    fun isEnabled(): Boolean =
        DiagnosticLogPolicy.isEnabled(
            isDebug = isDebug,
            until = store.getLogUntil(),
            now = nowMillis(),
        )

    fun enableFor3Days() {
        store.setLogUntil(nowMillis() + DiagnosticLogPolicy.WINDOW_MS)
    }

    fun disable() {
        store.clearLogWindow()
    }

    fun log(
        level: String,
        tag: String,
        message: String,
        urgent: Boolean = false,
    ) {
        // Checked per call, so messages logged after the window expires are dropped without error.
        if (!isEnabled()) return
        val deviceId = store.getOrCreateDeviceId()
        // Scrubbing runs after formatThrowable has built the text, so exception messages and stack
        // text are masked too.
        val scrubbed = DiagnosticLogPolicy.scrub(message)
        if (urgent) {
            sink.addUrgent(level, tag, scrubbed, deviceId)
        } else {
            sink.add(level, tag, scrubbed, deviceId)
        }
    }

    fun log(
        level: String,
        tag: String,
        event: String,
        threadName: String,
        error: Throwable,
        extra: String = "",
        urgent: Boolean = false,
    ) {
        log(
            level = level,
            tag = tag,
            message = DiagnosticLogPolicy.formatThrowable(event, threadName, error, extra),
            urgent = urgent,
        )
    }
}
