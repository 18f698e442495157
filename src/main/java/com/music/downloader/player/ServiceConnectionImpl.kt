/*
 * Puts the bound service into MainActivity's static player field and keeps the static bound flag
 * in step.
 */
package com.music.downloader.player

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

//Hands the bound MediaPlayerService to MainActivity
class ServiceConnectionImpl : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        // The cast holds only because MediaPlayerService's onBind returns its in-process
        // LocalBinder.
        MainActivity.player = (service as MediaPlayerService.LocalBinder).getService()
        MainActivity.serviceBound = true
    }

    override fun onServiceDisconnected(name: ComponentName) {
        MainActivity.serviceBound = false
    }
}
