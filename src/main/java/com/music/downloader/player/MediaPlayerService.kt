/*
 * Streams or plays one song from a list that StorageUtil keeps, as a service that is both started
 * and bound. Every start reloads the list and index and prepares that song asynchronously, and
 * playback begins only in onPrepared. MainActivity reaches the instance through LocalBinder, sends
 * play, pause, skip and exit to handleIncomingActions, and polls the getters for playing and
 * buffering state. Skips write the new index back, so the stored index keeps matching the song
 * that plays.
 */
package com.music.downloader.player

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder

import java.util.ArrayList

//Plays the stored list's song at the stored index; MainActivity drives it through the binder
class MediaPlayerService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {
    private val iBinder = LocalBinder()
    private var mediaPlayer: MediaPlayer? = null
    private var audioList = ArrayList<Audio>()
    /**
     * -1 means no song is chosen, the same value StorageUtil returns when nothing is stored.
     */
    private var audioIndex = -1
    private var activeAudio: Audio? = null
    /**
     * True from prepareAsync until onPrepared, and read through isBuffring.
     */
    private var buffering = false
    /**
     * Last percent the buffering listener reported; initMediaPlayer resets it to 0 for each new
     * song.
     */
    private var bufferPercent = 0

    inner class LocalBinder : Binder() {
        fun getService(): MediaPlayerService = this@MediaPlayerService
    }

    override fun onBind(intent: Intent): IBinder = iBinder

    /**
     * The list and index must be stored before the service is started. An index outside the list,
     * such as the -1 default or any index when the list is empty, stops the service instead of
     * playing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val storage = StorageUtil(applicationContext)
        audioList = storage.loadAudio()
        audioIndex = storage.loadAudioIndex()
        if (audioIndex in audioList.indices) {
            activeAudio = audioList[audioIndex]
            initMediaPlayer()
        } else {
            stopSelf()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Releases any earlier player first, so only one MediaPlayer exists at a time; activeAudio
     * must already be set.
     */
    private fun initMediaPlayer() {
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setOnPreparedListener(this)
        mediaPlayer!!.setOnBufferingUpdateListener(this)
        mediaPlayer!!.setDataSource(activeAudio!!.data)
        bufferPercent = 0
        buffering = true
        mediaPlayer!!.prepareAsync()
    }

    override fun onPrepared(mp: MediaPlayer) {
        buffering = false
        mp.start()
    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        bufferPercent = percent
    }

    /**
     * Play and pause do nothing before a player exists. Exit releases the player and stops the
     * service, after which mPlayer() returns null.
     */
    fun handleIncomingActions(playbackAction: Intent) {
        when (playbackAction.action) {
            ACTION_PLAY -> mediaPlayer?.start()
            ACTION_PAUSE -> mediaPlayer?.pause()
            ACTION_NEXT -> skipTo(audioIndex + 1)
            ACTION_PREVIOUS -> skipTo(audioIndex - 1)
            ACTION_EXIT -> {
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
                stopSelf()
            }
        }
    }

    //next and previous wrap round the list, and the new index is stored for the activity
    private fun skipTo(index: Int) {
        if (audioList.isEmpty()) {
            return
        }
        // Adding the size before the modulo keeps a step back from 0 positive: with 3 songs, index
        // -1 becomes (-1+3)%3 = 2, and index 3 becomes 0.
        audioIndex = (index + audioList.size) % audioList.size
        StorageUtil(applicationContext).storeAudioIndex(audioIndex)
        activeAudio = audioList[audioIndex]
        initMediaPlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * False when no player has been created or it was released.
     */
    fun getIsPlaying(): Boolean = mediaPlayer?.isPlaying ?: false

    fun getActiveAudio(): Audio? = activeAudio

    fun mPlayer(): MediaPlayer? = mediaPlayer

    fun bufferingPercent(): Int = bufferPercent

    fun isBuffring(): Boolean = buffering

    companion object {
        const val ACTION_PLAY = "com.music.downloader.player.ACTION_PLAY"
        const val ACTION_PAUSE = "com.music.downloader.player.ACTION_PAUSE"
        const val ACTION_NEXT = "com.music.downloader.player.ACTION_NEXT"
        const val ACTION_PREVIOUS = "com.music.downloader.player.ACTION_PREVIOUS"
        const val ACTION_EXIT = "com.music.downloader.player.ACTION_EXIT"
    }
}
