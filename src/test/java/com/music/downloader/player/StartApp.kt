/*
 * Launches MainActivity after starting MusicSites and runs the main looper once, so work posted
 * during start-up completes. It then prints the app name and the number of songs in the local
 * list. Nothing is asserted; the printed line is the result.
 */
package com.music.downloader.player

import android.os.Looper
import android.support.v7.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sites.MusicSites

/** The README's start command: MainActivity started by Robolectric, its host here, with the stand-in music sites up. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        MusicSites.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val songs = activity.findViewById<RecyclerView>(R.id.media_list_view).adapter!!.itemCount
        println("${activity.getString(R.string.app_name)} started: $songs local songs, music sites on 127.0.0.1:80 and :443")
    }
}
