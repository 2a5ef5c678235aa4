package com.telvadex.kidtvlock.util.diaglog

/** Where scrubbed diagnostic logs go; urgent ones are flushed at once. */
internal interface LogSink {
    fun add(level: String, tag: String, message: String, deviceId: String)
    fun addUrgent(level: String, tag: String, message: String, deviceId: String)
}
