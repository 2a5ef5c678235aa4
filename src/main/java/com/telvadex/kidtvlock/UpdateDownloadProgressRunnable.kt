/*
 * Polls a DownloadManager download every 500 ms on the activity's handler and mirrors its state
 * into a progress bar and label. Each run reschedules itself until the download succeeds or fails.
 * On success the file goes to AppUpdateInstaller and the progress is stopped again later; on
 * failure polling stops and a toast is shown.
 */
package com.telvadex.kidtvlock

import android.app.DownloadManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.telvadex.kidtvlock.util.AppUpdateInstaller
import com.telvadex.kidtvlock.util.TvToast

// 跟踪 DownloadManager 下载进度。
class UpdateDownloadProgressRunnable(
    private val activity: MainActivity,
    private val downloadId: Long,
    private val progressBar: ProgressBar,
    private val progressText: TextView
) : Runnable {
    override fun run() {
        val progress = AppUpdateInstaller.queryDownloadProgress(activity, downloadId)
        // A null query result is retried in 500 ms rather than ending the poll.
        if (progress == null) {
            activity.updateDownloadProgressHandler.postDelayed(this, 500L)
            return
        }
        when (progress.status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                progressBar.isIndeterminate = false
                progressBar.progress = 100
                progressText.setText(R.string.update_download_progress_installing)
                // Polling is stopped with true before the install starts, so no further run fires.
                // The no-argument stop 1200 ms later keeps the installing text visible until then.
                activity.stopUpdateDownloadProgress(true)
                AppUpdateInstaller.handleDownloadComplete(activity, downloadId)
                activity.updateDownloadProgressHandler
                    .postDelayed({ activity.stopUpdateDownloadProgress() }, 1200L)
            }
            DownloadManager.STATUS_FAILED -> {
                // 失败需要立即停轮询。
                activity.stopUpdateDownloadProgress()
                TvToast.show(activity, R.string.update_download_failed, Toast.LENGTH_SHORT)
            }
            else -> {
                val percent = progress.percent
                // With a null percent the bar turns indeterminate; a value such as 42 sets the bar
                // to 42 and is formatted into the percent string.
                if (percent == null) {
                    progressBar.isIndeterminate = true
                    progressText.setText(R.string.update_download_progress_unknown)
                } else {
                    progressBar.isIndeterminate = false
                    progressBar.progress = percent
                    progressText.text = activity.getString(R.string.update_download_progress_percent, percent)
                }
                // Any status other than success or failure keeps polling.
                activity.updateDownloadProgressHandler.postDelayed(this, 500L)
            }
        }
    }
}
