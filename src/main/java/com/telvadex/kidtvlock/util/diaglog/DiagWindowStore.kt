package com.telvadex.kidtvlock.util.diaglog

/** Where the diagnostic window's end and the log device id are kept. */
internal interface DiagWindowStore {
    fun getOrCreateDeviceId(): String
    fun getLogUntil(): Long
    fun setLogUntil(until: Long)
    fun clearLogWindow()
}
