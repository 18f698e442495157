/*
 * Listens for the system's download-finished broadcast and hands the finished download's id to the
 * activity, with zero progress and the completed text, so that row is labelled completed.
 */
package com.music.downloader.player

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

//Marks a finished download's row as completed
class DownloadCompleteReceiver(val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action the receiver happens to get is ignored.
        if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            activity.setDownloadProgress(downloadId, 0, 0, activity.getString(R.string.download_completed))
        }
    }
}
