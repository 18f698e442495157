/*
 * Tests the local library. Songs are fed through a MediaProvider registered under the media
 * authority, and each gets 200-second media info for ShadowMediaPlayer before TestHost launches
 * MainActivity. The tests cover the list query and its order, the paths for refused permissions,
 * the play, pause, skip and seek controls through MediaPlayerService, and the release of the
 * service binding when the activity is destroyed.
 */
package com.music.downloader.player

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.widget.ImageButton
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LocalMusicTest {
    private lateinit var media: MediaProvider

    @Before
    fun addSongs() {
        // Registering under the media authority makes the activity's MediaStore queries reach this
        // provider.
        media = Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        for (song in listOf("monsoon" to "Asha", "harvest" to "Ravi", "dawn" to "Karan")) {
            val path = "/sdcard/Music/${song.first}.mp3"
            media.songs.add(arrayOf(path, song.first.replaceFirstChar { it.uppercase() }, "Singles", song.second))
            // 200_000 ms duration and zero preparation delay, so prepareAsync finishes at once and
            // the total shows as 03:20.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(200_000, 0))
        }
    }

    /**
     * Reads the first three rows as title / album. In these rows the song_album view shows the
     * fourth array value, which is the artist column.
     */
    private fun TestHost.rowTexts() = (0 until 3).map {
        text(R.id.song_title, row(R.id.media_list_view, it)) + " / " + text(R.id.song_album, row(R.id.media_list_view, it))
    }

    /**
     * The resource id that the play button's current drawable came from, which tells the play icon
     * from the pause icon.
     */
    private fun TestHost.playImage() = shadowOf(activity.findViewById<ImageButton>(R.id.play).drawable).createdFromResId

    @Test
    fun listsTheMusicNewestFirstAndRefreshesTheList() {
        // All permissions are granted, so the list loads at launch.
        val host = TestHost(*TestHost.PERMISSIONS)

        // The provider records the selection and sort order it was queried with.
        assertEquals(MediaStore.Audio.Media.IS_MUSIC + "!= 0", media.selection)
        assertEquals(MediaStore.Audio.Media.DATE_MODIFIED + " DESC", media.sortOrder)
        // Rows come back in the order the provider holds them, which stands for newest first.
        assertEquals(listOf("Monsoon / Asha", "Harvest / Ravi", "Dawn / Karan"), host.rowTexts())

        // Inserting at 0 puts the new song first. Only three rows are read, so the last song drops
        // out of view.
        media.songs.add(0, arrayOf("/sdcard/Music/rain.mp3", "Rain", "Singles", "Meera"))
        shadowOf(host.activity).clickMenuItem(R.id.action_refresh_list)
        host.idle()
        assertEquals(listOf("Rain / Meera", "Monsoon / Asha", "Harvest / Ravi"), host.rowTexts())
    }

    @Test
    fun refusedPermissionsAreExplainedOrSentToSettings() {
        // No permissions are granted, so the launch asks for them.
        val host = TestHost()
        val asked = shadowOf(host.activity).lastRequestedPermission
        // One denial for each of the three requested permissions.
        val refused = IntArray(3) { PackageManager.PERMISSION_DENIED }
        val packageManager = shadowOf(host.app.packageManager)

        // With a rationale to show for read storage, the refusal opens a dialog whose positive
        // button asks again.
        packageManager.setShouldShowRequestPermissionRationale(TestHost.PERMISSIONS[1], true)
        host.activity.onRequestPermissionsResult(1, asked.requestedPermissions, refused)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()
        // A different request object shows the permissions were asked for again.
        assertNotSame(asked, shadowOf(host.activity).lastRequestedPermission)

        // Without a rationale, the refusal leads to the settings snackbar instead of a dialog.
        packageManager.setShouldShowRequestPermissionRationale(TestHost.PERMISSIONS[1], false)
        host.activity.onRequestPermissionsResult(1, asked.requestedPermissions, refused)
        host.idle()
        assertEquals("Go to settings and enable permissions", host.snackbarText())
    }

    @Test
    fun playsPausesSkipsAndSeeks() {
        val host = TestHost(*TestHost.PERMISSIONS)
        // Row 1 is the second song in the list.
        host.row(R.id.media_list_view, 1).performClick()
        host.idle()
        assertEquals("Harvest", host.text(R.id.selecteditem))
        assertTrue(MainActivity.player!!.getIsPlaying())
        assertEquals(R.drawable.ic_pause, host.playImage())

        host.activity.findViewById<ImageButton>(R.id.play).performClick()
        host.idle()
        assertFalse(MainActivity.player!!.getIsPlaying())
        assertEquals(R.drawable.ic_play, host.playImage())
        host.activity.findViewById<ImageButton>(R.id.play).performClick()
        host.idle()
        assertTrue(MainActivity.player!!.getIsPlaying())

        // Starting from index 1, next goes to 2, next wraps to 0 and previous wraps back to 2, so
        // the stored index ends at 2.
        val titles = listOf(R.id.next, R.id.next, R.id.previous).map {
            host.activity.findViewById<ImageButton>(it).performClick()
            host.idle()
            host.text(R.id.selecteditem)
        }
        assertEquals(listOf("Dawn", "Monsoon", "Dawn"), titles)
        assertEquals(2, StorageUtil(host.app).loadAudioIndex())

        val seekBar = host.activity.findViewById<SeekBar>(R.id.seekBar)
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        // Calling the start and stop listeners directly takes the place of the user's touch; the
        // progress set between them is where the user lets go.
        listener.onStartTrackingTouch(seekBar)
        seekBar.progress = 65_000
        listener.onStopTrackingTouch(seekBar)
        host.idle()
        val player: MediaPlayer = MainActivity.player!!.mPlayer()!!
        // A range is used because the player moves on a little during idle's 200 ms of looper
        // time.
        assertTrue(player.currentPosition in 65_000..66_000)
        // 65 000 ms is shown as 01:05 and the 200 000 ms duration as 03:20.
        assertEquals("01:05", host.text(R.id.duration_current))
        assertEquals("03:20", host.text(R.id.duration_total))

        // switched away and back, then closed: the binding made before is still released
        host.controller.pause().stop().restart().start().resume().pause().stop().destroy()
        // The same connection object must be among the unbound ones, whichever stop or destroy
        // released it.
        assertTrue(host.activity.serviceConnection in shadowOf(host.app).unboundServiceConnections)
    }

    @Test
    fun withNothingStartedPreviousAndNextWaitAndPlayPlaysTheFirstSong() {
        // Nothing has been played yet, so no player exists and no index is stored.
        val host = TestHost(*TestHost.PERMISSIONS)
        host.activity.findViewById<ImageButton>(R.id.previous).performClick()
        host.activity.findViewById<ImageButton>(R.id.next).performClick()
        // Previous and next with nothing started bind nothing and leave the static player unset.
        assertNull(MainActivity.player)
        // Play with no song chosen starts the first song in the list.
        host.activity.findViewById<ImageButton>(R.id.play).performClick()
        host.idle()
        assertEquals("Monsoon", host.text(R.id.selecteditem))
        assertTrue(MainActivity.player!!.getIsPlaying())
    }
}
