/*
 * Sends diagnostic records to Alibaba Cloud Log Service through its Android producer, each
 * carrying level, tag, message and device ID fields. The producer client is built lazily on first
 * use. When its directory can be created, the client is set up to persist pending logs to a binlog
 * file under the app's files directory. Any failure while building it leaves the client null,
 * after which added records are dropped.
 */
package com.telvadex.kidtvlock.util.diaglog

import android.content.Context
import com.aliyun.sls.android.producer.Log
import com.aliyun.sls.android.producer.LogProducerClient
import com.aliyun.sls.android.producer.LogProducerConfig
import java.io.File

internal class SlsLogSink(
    context: Context,
    private val pendingBinlogProbe: (() -> Boolean)? = null,
) : LogSink {
    private val appContext = context.applicationContext

    /**
     * by lazy caches the outcome, so a null from a failed build is never retried for this
     * instance.
     */
    private val client: LogProducerClient? by lazy {
        runCatching {
            val config =
                LogProducerConfig(
                    appContext,
                    "cn-hangzhou.log.aliyuncs.com",
                    "kidtvlock",
                    "kidtvlock",
                    "YOUR_ACCESS_KEY_ID",
                    "YOUR_ACCESS_KEY_SECRET",
                )
            // Packet log count 128, packet timeout 3,000, and a 4 MiB (4,194,304 bytes) buffer
            // limit.
            config.setPacketLogCount(128)
            config.setPacketTimeout(3_000)
            config.setMaxBufferLimit(4 * 1024 * 1024)
            configurePersistence(config)
            // Send results are ignored.
            LogProducerClient(config) { _, _, _, _, _ -> }
        }.getOrNull()
    }

    override fun add(
        level: String,
        tag: String,
        message: String,
        deviceId: String,
    ) {
        addInternal(level, tag, message, deviceId, urgent = false)
    }

    override fun addUrgent(
        level: String,
        tag: String,
        message: String,
        deviceId: String,
    ) {
        addInternal(level, tag, message, deviceId, urgent = true)
    }

    private fun addInternal(
        level: String,
        tag: String,
        message: String,
        deviceId: String,
        urgent: Boolean,
    ) {
        // Returns silently when the client could not be built.
        val producer = client ?: return
        val log =
            Log().apply {
                putContent("level", level)
                putContent("tag", tag)
                putContent("message", message)
                putContent("deviceId", deviceId)
            }
        producer.addLog(log, if (urgent) 1 else 0)
    }

    fun resumePendingUploads(): Boolean {
        // Returns true only when a non-empty binlog exists and the client is built. Reading client
        // here is what triggers its construction at startup.
        if (!hasPendingBinlog()) return false
        return client != null
    }

    private fun configurePersistence(config: LogProducerConfig) {
        val binlogDir = binlogDir()
        // If the directory is missing and cannot be created, persistence stays off and logs are
        // buffered in memory only.
        if (!binlogDir.exists() && !binlogDir.mkdirs()) {
            android.util.Log.w(TAG, "binlog dir unavailable; falling back to in-memory buffer")
            return
        }
        config.setPersistent(1)
        config.setPersistentForceFlush(1)
        config.setPersistentFilePath(File(binlogDir, BINLOG_FILE_NAME).absolutePath)
        config.setPersistentMaxLogCount(BINLOG_MAX_LOG_COUNT)
        config.setPersistentMaxFileCount(BINLOG_MAX_FILE_COUNT)
        config.setPersistentMaxFileSize(BINLOG_MAX_FILE_SIZE_BYTES)
    }

    private fun hasPendingBinlog(): Boolean {
        // A probe, when given, replaces the file check. An exception from exists or length counts
        // as nothing pending.
        return pendingBinlogProbe?.invoke()
            ?: try {
                val file = binlogFile()
                file.exists() && file.length() > 0L
            } catch (e: Exception) {
                android.util.Log.w(TAG, "binlog probe failed", e)
                false
            }
    }

    private fun binlogDir(): File = File(appContext.filesDir, BINLOG_DIR_NAME)

    private fun binlogFile(): File = File(binlogDir(), BINLOG_FILE_NAME)

    private companion object {
        const val TAG = "DiagLogSink"

        // Limits for the on-disk binlog.
        const val BINLOG_DIR_NAME = "diaglog"
        const val BINLOG_FILE_NAME = "log.dat"
        const val BINLOG_MAX_LOG_COUNT = 100
        const val BINLOG_MAX_FILE_COUNT = 10
        const val BINLOG_MAX_FILE_SIZE_BYTES = 1 shl 20 // 1 MiB
    }
}
