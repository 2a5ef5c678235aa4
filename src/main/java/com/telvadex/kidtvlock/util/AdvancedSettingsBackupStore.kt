/*
 * Saves one AdvancedSettingsConfig as a text file in a KidTVLock folder under the external storage
 * root, by default. read and write use AdvancedSettingsConfigCodec for the text format. Any
 * exception is logged as a warning and becomes null or false.
 */
package com.telvadex.kidtvlock.util

import android.os.Environment
import android.util.Log
import java.io.File

class AdvancedSettingsBackupStore(
    private val configFile: File = File(
        File(Environment.getExternalStorageDirectory(), BACKUP_DIR_NAME),
        BACKUP_FILE_NAME
    )
) {

    fun read(): AdvancedSettingsConfig? {
        return try {
            // A missing file returns null without logging, so callers see the same result as for a
            // failed decode.
            if (!configFile.exists()) return null
            AdvancedSettingsConfigCodec.decode(configFile.readText())
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read advanced settings backup", e)
            null
        }
    }

    fun write(config: AdvancedSettingsConfig): Boolean {
        return try {
            val parent = configFile.parentFile
            // The folder is created only if it is missing. If mkdirs fails, nothing is written.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false
            }
            // Replaces the whole file with the newly encoded config.
            configFile.writeText(AdvancedSettingsConfigCodec.encode(config))
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to write advanced settings backup", e)
            false
        }
    }

    companion object {
        private const val BACKUP_DIR_NAME = "KidTVLock"
        private const val BACKUP_FILE_NAME = "config.json"
        private const val TAG = "AdvancedSettingsBackup"
    }
}
