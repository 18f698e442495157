/*
 * While the user drags, the static flag is set, which tells MainActivity not to move the bar
 * itself. On release the player seeks to the bar's progress, which seekTo takes as milliseconds.
 */
package com.music.downloader.player

import android.widget.SeekBar

//Seeks the player to where the user lets go of the seekbar
class SeekBarChanged : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        MainActivity.isMovingSeekBar = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // No seek happens when no service is bound yet or when the player was released.
        MainActivity.player?.mPlayer()?.seekTo(seekBar.progress)
        MainActivity.isMovingSeekBar = false
    }
}
