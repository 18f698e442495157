/*
 * TestHost builds MediaPlayerService and MainActivity, grants the given permissions, routes
 * bindService to the service's own binder and launches. It also offers helpers that run the main
 * looper, wait for AsyncTasks and read views. idle must follow anything that starts the service,
 * because Robolectric only records startService calls and idle is what passes them to
 * onStartCommand. MediaProvider answers MediaStore queries from an in-memory list and records the
 * query it was given.
 */
package com.music.downloader.player

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The phone's part that Robolectric leaves to the tests: MainActivity started as the launcher
 * starts it, with MediaPlayerService really started and bound when the app asks for it.
 */
class TestHost(vararg permissions: String) {
    val app = RuntimeEnvironment.getApplication()
    /**
     * A single service instance is both bound and started, so the activity sees the state that
     * onStartCommand sets.
     */
    val service = Robolectric.buildService(MediaPlayerService::class.java).create()
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * The activity object exists before setup, so init can prepare the app before onCreate runs.
     */
    val activity: MainActivity = controller.get()

    init {
        // Static state on MainActivity would otherwise carry over from an earlier test in the same
        // process.
        MainActivity.player = null
        MainActivity.serviceBound = false
        shadowOf(app).grantPermissions(*permissions)
        // bindService for MediaPlayerService gets this service's LocalBinder, so
        // onServiceConnected hands over the real instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlayerService::class.java), service.get().onBind(Intent())
        )
        controller.setup()
        // Delivers any service start made during launch.
        idle()
    }

    /** Hands startService calls to the service, then runs the main thread for a player tick. */
    fun idle(): TestHost {
        while (true) {
            // Drains every recorded start, not only the first; starts of other services are used
            // up and ignored.
            val started = shadowOf(app).nextStartedService ?: break
            if (started.component?.className == MediaPlayerService::class.java.name) {
                // startCommand runs onStartCommand, which loads the stored list and index and
                // prepares that song.
                service.withIntent(started).startCommand(0, 0)
            }
        }
        // 200 ms of main-looper time lets posted and delayed main-thread work run, such as the
        // player's prepared callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return this
    }

    /** Waits until the AsyncTasks started so far have run, and their onPostExecute too. */
    fun finishAsyncTasks(): TestHost {
        val done = CountDownLatch(1)
        // The serial executor runs tasks in order, so this marker runs only after the background
        // work of every earlier task. idle then runs their onPostExecute on the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
        // Waits up to 60 seconds and then carries on either way.
        done.await(60, TimeUnit.SECONDS)
        return idle()
    }

    /** Runs the main thread until the condition holds, for work that other threads post to it. */
    fun waitUntil(condition: () -> Boolean) {
        // Gives up after 20 seconds of real time, checking about every 50 ms.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // A real sleep gives the other thread time to post, and idle then runs what it posted.
            Thread.sleep(50)
            idle()
        }
    }

    /**
     * Only rows the RecyclerView has laid out have a view holder; for any other position the !!
     * throws.
     */
    fun row(list: Int, position: Int): View =
        activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Searches the whole window unless a row view is given.
     */
    fun text(id: Int, view: View = activity.window.decorView) = view.findViewById<TextView>(id).text.toString()

    /**
     * Null when no snackbar is showing.
     */
    fun snackbarText(): String? =
        activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()

    companion object {
        // The three permissions the app asks for at launch, in the order it requests them.
        val PERMISSIONS = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}

/** MediaStore's audio table: rows as the media provider returns them, and the query it was given. */
class MediaProvider : ContentProvider() {
    /**
     * Each row holds _data, title, album and artist in that order, matching the cursor's columns.
     */
    val songs = ArrayList<Array<Any>>()
    var selection: String? = null
    var sortOrder: String? = null

    override fun onCreate() = true

    /**
     * Ignores the uri, projection and arguments and returns every song, so rows come out in the
     * order they were added.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        this.selection = selection
        this.sortOrder = sortOrder
        val cursor = MatrixCursor(arrayOf("_data", "title", "album", "artist"))
        songs.forEach { cursor.addRow(it) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
