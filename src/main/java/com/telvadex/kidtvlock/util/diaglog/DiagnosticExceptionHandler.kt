package com.telvadex.kidtvlock.util.diaglog

/** Logs uncaught exceptions as urgent diagnostics, then hands them to the handler that was there. */
object DiagnosticExceptionHandler {
    private class Handler(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            runCatching { DiagnosticLogs.logUncaught(thread, error) }
            previous?.uncaughtException(thread, error)
        }
    }

    fun install() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(current))
    }
}
