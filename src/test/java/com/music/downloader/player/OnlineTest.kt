/*
 * Tests online search, link fetching, streaming and downloading, with MusicSites started before
 * each launch to serve the sites the app searches. Searches and link fetches run as AsyncTasks, so
 * every helper waits with finishAsyncTasks before it reads the results list. The tall h1200dp
 * screen keeps all result rows laid out, so findViewHolderForAdapterPosition can return each of
 * them.
 */
package com.music.downloader.player

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import sites.MusicSites
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class OnlineTest {
    private lateinit var host: TestHost

    @Before
    fun startSites() {
        // Started before the host, so the sites already answer when the activity launches.
        MusicSites.start()
        host = TestHost()
    }

    private fun search(query: String): List<String> {
        // Submitting the query starts the search; the results are read only after its tasks
        // finish.
        host.activity.findViewById<SearchView>(R.id.search_online_input).setQuery(query, true)
        host.finishAsyncTasks()
        val results = host.activity.findViewById<RecyclerView>(R.id.searchResults)
        // Each title comes from the row's search_title view, in adapter order.
        return (0 until results.adapter!!.itemCount).map { host.text(R.id.search_title, host.row(R.id.searchResults, it)) }
    }

    private fun getLink(position: Int): View {
        // get_link fetches the song's page in a task, and the returned row shows the outcome.
        host.row(R.id.searchResults, position).findViewById<Button>(R.id.get_link).performClick()
        host.finishAsyncTasks()
        return host.row(R.id.searchResults, position)
    }

    /** What MediaPlayer tells its buffering listener, the service. */
    private fun bufferingUpdate(percent: Int) = MainActivity.player!!.onBufferingUpdate(MainActivity.player!!.mPlayer()!!, percent)

    private fun View.button(id: Int) = findViewById<Button>(id)

    @Test
    fun searchesBothSitesAndGoesBackToTheLocalList() {
        // Four results merged from both sites, in this order.
        assertEquals(listOf("Summer Rain - Asha Verma", "Summer Nights - Ravi Dhillon", "Summer Breeze", "Old Summer Tape"), search("summer"))
        // While a query is shown, the results list takes the place of the local list.
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.searchResults).visibility)
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.media_list_view).visibility)
        // a new query while the last one is still loading shows only its own results
        host.activity.findViewById<SearchView>(R.id.search_online_input).setQuery("summer", true)
        // The summer query sent without waiting is queued ahead of this one on the serial
        // executor. finishAsyncTasks runs both, and only the winter result remains.
        assertEquals(listOf("Winter Song - Asha Verma"), search("winter"))
        // A query with no matches gives an empty list.
        assertEquals(listOf<String>(), search("tabla"))

        // Clearing the query without submitting brings the local list back.
        host.activity.findViewById<SearchView>(R.id.search_online_input).setQuery("", false)
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.searchResults).visibility)
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.media_list_view).visibility)
    }

    @Test
    fun withoutANetworkAsksToConnect() {
        val connectivity = host.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With a null active network, the activity treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // No search runs, so the list is empty and the snackbar asks the user to connect.
        assertEquals(listOf<String>(), search("summer"))
        assertEquals(host.activity.getString(R.string.connect_to_internet), host.snackbarText())
    }

    @Test
    fun getLinkShowsPlayAndSaveOrWhyNot() {
        search("summer")
        val songsLover = getLink(0)
        // A found link reveals the row of action buttons.
        assertEquals(View.VISIBLE, songsLover.findViewById<View>(R.id.rv_action_buttons).visibility)
        assertEquals("Save", songsLover.button(R.id.download_song).text)
        // Only some results get a size in the save label, as row 2's 4.5 MB shows.
        assertEquals("Save (4.5 MB)", getLink(2).button(R.id.download_song).text)
        // A failed fetch turns get_link into a Retry button.
        assertEquals("Retry", getLink(3).button(R.id.get_link).text)

        search("winter")
        val noMp3 = getLink(0)
        // When the page has no MP3, get_link stays visible with the reason as its text.
        assertEquals(View.VISIBLE, noMp3.button(R.id.get_link).visibility)
        assertEquals("MP3 not found", noMp3.button(R.id.get_link).text)

        // a djpunjab.com song page, which the task reads over http
        processOnlineUserAction("https://djpunjab.com/lehra.html", noMp3, host.activity, 1, 0).execute()
        host.finishAsyncTasks()
        assertEquals("Save (5 MB)", noMp3.button(R.id.download_song).text)
    }

    @Test
    fun streamsASongShowingItsBuffering() {
        val url = "http://songs-lover.com/files/102.mp3"
        // A 180-second song with a 60 000 ms preparation delay, so it stays preparing while
        // buffering is watched.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(180_000, 60_000))
        search("summer")
        // Row 1 is the song served at the url above.
        val row = getLink(1)
        row.button(R.id.play_song).performClick()
        host.idle()
        assertEquals(url, MainActivity.player!!.getActiveAudio()!!.data)
        // The loading view shows while the player prepares.
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.loading_song).visibility)

        // Buffering percentages reach the row's play button as Buffering (percent).
        bufferingUpdate(40)
        host.idle()
        assertEquals("Buffering (40)", row.button(R.id.play_song).text)
        // Moving the buffering start 41 seconds back makes the buffering long enough for the
        // activity to show the buffering info.
        host.activity.bufferStartTime -= 41_000
        host.idle()
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.bufering_info).visibility)

        // A full buffer turns the label to Playing.
        bufferingUpdate(100)
        host.idle()
        assertEquals("Playing", row.button(R.id.play_song).text)

        // a song from a shorter list, where the row played before is gone
        val river = "https://dl.jatt.link/river-song.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(river), ShadowMediaPlayer.MediaInfo(180_000, 0))
        search("river")
        getLink(0).button(R.id.play_song).performClick()
        host.idle()
        // The new song replaces the streamed one as the service's active song.
        assertEquals(river, MainActivity.player!!.getActiveAudio()!!.data)
    }

    @Test
    fun downloadsShowingProgressCompletionClashesAndCancel() {
        // A file with the song's name already in the app's folder forces the download to take a
        // numbered name.
        val folder = File(Environment.getExternalStorageDirectory(), host.activity.getString(R.string.app_name))
        folder.mkdirs()
        File(folder, "summer-breeze.mp3").writeText("")
        val manager = shadowOf(host.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        search("summer")
        // Row 2 is the song whose file was made above.
        val row = getLink(2)

        row.button(R.id.download_song).performClick()
        host.idle()
        val name = "summer-breeze - 1.mp3"
        // The snackbar names the new file, with " - 1" added before the extension.
        assertEquals(host.activity.getString(R.string.download_file_found_with_same_name) + name, host.snackbarText())
        // Exactly one download is tracked, keyed by its DownloadManager id.
        val downloadId = host.activity.downloadingProgressQueue.keys.single()
        val request = shadowOf(manager.getRequest(downloadId))
        assertEquals(name, request.title)
        // Saved in the folder named after the app.
        assertTrue(request.destination.path!!.endsWith("/Music Downloader/$name"))
        assertEquals(View.VISIBLE, row.button(R.id.downloading_song).visibility)

        // With 1 048 576 bytes to the MB, 1 572 864 bytes is 1.5 MB and 4 194 304 bytes is 4 MB.
        request.bytesSoFar = 1_572_864
        request.totalSize = 4_194_304
        // The progress thread polls about once a second off the main thread, so waitUntil keeps
        // idling until its posted update arrives.
        host.waitUntil { row.button(R.id.downloading_song).text == "1.5 MB / 4 MB" }
        // A successful status ends the thread's loop, and the broadcast then marks the row
        // completed through DownloadCompleteReceiver.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        host.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId))
        host.idle()
        assertEquals("Download completed", row.button(R.id.download_song).text)

        val other = getLink(0)
        // The second click finds this song's download still running and is refused through the
        // snackbar.
        other.button(R.id.download_song).performClick()
        other.button(R.id.download_song).performClick()
        host.idle()
        assertEquals(host.activity.getString(R.string.already_downloading_file_please_wait), host.snackbarText())
        // Clicking the downloading button cancels that download.
        other.button(R.id.downloading_song).performClick()
        host.idle()
        assertEquals("Download Canceled.", host.snackbarText())
        // Once this row's download is cancelled, one request remains in the manager.
        assertEquals(1, manager.requestCount)
    }
}
