/*
 * Process-wide facade over one DiagnosticLogManager, which init builds with preference storage,
 * the SLS sink and debug forced off. Until init runs, every log call is a no-op and isEnabled
 * reports false.
 */
package com.telvadex.kidtvlock.util.diaglog

import android.content.Context

object DiagnosticLogs {
    @Volatile
    private var manager: DiagnosticLogManager? = null

    fun init(context: Context) {
        // Double-checked locking. The volatile read skips the lock once a manager exists, and the
        // second check inside the lock stops two racing callers from each building one.
        if (manager != null) return
        synchronized(this) {
            if (manager != null) return
            val applicationContext = context.applicationContext
            val sink = SlsLogSink(applicationContext)
            val created = DiagnosticLogManager(
                store = DiagnosticLogPrefs(applicationContext),
                sink = sink,
                isDebug = false,
            )
            manager = created
            // Runs inside the lock, so the pending-binlog check happens only on the call that
            // creates the manager.
            sink.resumePendingUploads()
        }
    }

    fun enableFor3Days() {
        manager?.enableFor3Days()
    }

    fun isEnabled(): Boolean {
        return manager?.isEnabled() ?: false
    }

    fun logInfo(tag: String, message: String) {
        manager?.log("INFO", tag, message)
    }

    fun logWarn(tag: String, message: String) {
        manager?.log("WARN", tag, message)
    }

    fun logError(tag: String, message: String) {
        manager?.log("ERROR", tag, message)
    }

    fun logWarn(tag: String, message: String, error: Throwable) {
        // The caller's message travels as extra and is appended to the summary line, e.g.
        // "detail=retry failed".
        manager?.log("WARN", tag, "CAUGHT_EXCEPTION", Thread.currentThread().name, error, "detail=$message")
    }

    fun logError(tag: String, message: String, error: Throwable) {
        manager?.log("ERROR", tag, "CAUGHT_EXCEPTION", Thread.currentThread().name, error, "detail=$message")
    }

    fun logUncaught(thread: Thread, error: Throwable) {
        manager?.log(
            level = "ERROR",
            tag = "DiagException",
            event = "UNCAUGHT_EXCEPTION",
            threadName = thread.name,
            error = error,
            urgent = true,
        )
    }

    internal fun replaceManagerForTest(manager: DiagnosticLogManager?) {
        this.manager = manager
    }

    internal fun resetForTest() {
        manager = null
    }
}
