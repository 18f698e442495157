/*
 * Polls DownloadManager for one download id on a background thread and posts bytes so far and the
 * total to the activity's row on the UI thread. The loop ends when the status is successful or
 * failed, or when the query no longer finds the id.
 */
package com.music.downloader.player

import android.app.DownloadManager

//Reports a download's progress to its row about once a second until it ends or is removed
class ProgressCounterThread(
    val activity: MainActivity,
    val downloadId: Long,
    val manager: DownloadManager
) : Thread() {

    override fun run() {
        var downloading = true
        while (downloading) {
            val cursor = manager.query(DownloadManager.Query().setFilterById(downloadId))
            // A null or empty cursor means the download is gone, so the thread ends without a last
            // update.
            if (cursor == null || !cursor.moveToFirst()) {
                cursor?.close()
                return
            }
            val soFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)).toInt()
            val total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)).toInt()
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            cursor.close()
            // The values are copied into locals first, because the cursor is already closed when
            // the UI thread runs this lambda.
            activity.runOnUiThread { activity.setDownloadProgress(downloadId, soFar, total, "") }
            // Pending, running and paused statuses all keep the loop going.
            downloading = status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED
            if (downloading) {
                sleep(1000)
            }
        }
    }
}
