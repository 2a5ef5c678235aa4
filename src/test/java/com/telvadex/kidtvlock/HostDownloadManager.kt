/*
 * Makes the download service actually fetch what is enqueued: enqueue registers the request
 * through the parent shadow, marks it running, then copies the URL's bytes to the request's
 * destination on a background thread while updating the shadow request's total size, byte count
 * and final status. getUriForDownloadedFile returns the destination only after that thread has
 * marked the download successful, and null while it runs or after a failure.
 */
package com.telvadex.kidtvlock

import android.app.DownloadManager
import android.net.Uri
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/**
 * The host's download service: Robolectric keeps requests but fetches nothing, so this one really
 * downloads each request on its own thread and reports its progress and the downloaded file.
 */
@Implements(DownloadManager::class)
class HostDownloadManager : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        val id = super.enqueue(request)
        val state = Shadow.extract<ShadowRequest>(request)
        state.status = DownloadManager.STATUS_RUNNING
        thread(name = "host-download-$id") {
            // Any exception while connecting or copying, including a missing destination path,
            // ends as STATUS_FAILED; success is set only after the whole stream is written.
            state.status = try {
                val connection = URL(state.uri.toString()).openConnection()
                // contentLengthLong is -1 when the server sends no length.
                state.totalSize = connection.contentLengthLong
                val file = File(state.destination.path!!)
                file.parentFile?.mkdirs()
                connection.getInputStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            state.bytesSoFar += read
                        }
                    }
                }
                DownloadManager.STATUS_SUCCESSFUL
            } catch (e: Exception) {
                println("download failed: $e")
                DownloadManager.STATUS_FAILED
            }
        }
        return id
    }

    @Implementation
    protected fun getUriForDownloadedFile(id: Long): Uri? =
        getRequest(id)?.let { Shadow.extract<ShadowRequest>(it) }
            ?.takeIf { it.status == DownloadManager.STATUS_SUCCESSFUL }?.destination
}
