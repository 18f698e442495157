/*
 * Tests the options menu, the update prompt driven by remote config, back navigation and the
 * snackbar. Share and rate are checked through the intents the activity starts. Exit is checked by
 * turning System.exit into an exception with a SecurityManager. The update prompt reads a
 * properties file whose path goes into the FirebaseRemoteConfig.CONSOLE_PROPERTY system property,
 * and that property is cleared after every test.
 */
package com.music.downloader.player

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.ImageButton
import android.widget.SearchView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MenuAndNavigationTest {
    /**
     * The store page that the share text must end with. The rate test swaps its scheme to http for
     * the browser fallback.
     */
    private val store = "https://play.google.com/store/apps/details?id=com.music.downloader.player"

    @After
    fun clearConsole() {
        // Cleared so that a console file set by one test does not reach the next launch.
        System.clearProperty(FirebaseRemoteConfig.CONSOLE_PROPERTY)
    }

    @Test
    fun sharesAndRatesTheApp() {
        val host = TestHost()
        shadowOf(host.activity).clickMenuItem(R.id.action_share)
        val share = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        // Only the ending is checked, so the wording before the store link can change.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(store))

        shadowOf(host.activity).clickMenuItem(R.id.action_rate_app)
        // Activity checking is off here, so the market intent counts as started whether or not
        // anything handles it.
        assertEquals("market://details?id=com.music.downloader.player", shadowOf(host.app).nextStartedActivity.dataString)

        val web = Intent(Intent.ACTION_VIEW, Uri.parse(store.replace("https", "http")))
        // A handler registered for the http page makes only that intent resolvable.
        shadowOf(host.app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo() })
        // With checking on, starting the market intent fails, so the activity falls back to the
        // web page.
        shadowOf(host.app).checkActivities(true)
        shadowOf(host.activity).clickMenuItem(R.id.action_rate_app)
        assertEquals(web.data, shadowOf(host.app).nextStartedActivity.data)
    }

    @Test
    fun exitStopsThePlayerAndFinishes() {
        val song = "/sdcard/Music/monsoon.mp3"
        // One song gives play something to start, so the service gets started and bound.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media").songs.add(arrayOf(song, "Monsoon", "Singles", "Asha"))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), ShadowMediaPlayer.MediaInfo(200_000, 0))
        val host = TestHost(*TestHost.PERMISSIONS)
        host.activity.findViewById<ImageButton>(R.id.play).performClick()
        host.idle()
        assertTrue(MainActivity.serviceBound)

        // checkPermission allows everything, so only exit is blocked. checkExit throws, which
        // turns System.exit into an exception the test catches.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit")
        })
        try {
            shadowOf(host.activity).clickMenuItem(R.id.action_exit)
            // Reached only if the exit item returns without calling System.exit.
            fail("System.exit was not called")
        } catch (e: SecurityException) {
        } finally {
            // Removed in finally so later tests run without this manager.
            System.setSecurityManager(null)
        }
        // Before exiting, the player was released and cleared, the service was stopped and the
        // activity finished.
        assertNull(MainActivity.player!!.mPlayer())
        assertEquals(MediaPlayerService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
        assertTrue(host.activity.isFinishing)
    }

    /**
     * Writes the given properties to a temporary file, points the console property at it and
     * launches, so the activity reads them during start-up.
     */
    private fun launchWithConsole(values: String): TestHost {
        val console = File.createTempFile("console", ".properties")
        console.writeText(values)
        System.setProperty(FirebaseRemoteConfig.CONSOLE_PROPERTY, console.path)
        return TestHost()
    }

    @Test
    fun offersOnlyANewerVersionAndOpensTheStoreOnYes() {
        // Neither launch shows a dialog: version 1 is not taken as newer, and "two" is not a
        // number.
        launchWithConsole("app_new_version=1\n")
        launchWithConsole("app_new_version=two\n")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        launchWithConsole("app_new_version=3\napp_whats_new=Faster search\n")
        val refused = ShadowAlertDialog.getLatestAlertDialog()
        // The message names the offered version and ends with the what's new text.
        assertTrue(shadowOf(refused).message.toString().let { it.contains("3") && it.endsWith("Faster search") })
        // The negative button only closes the dialog; the activity stays open.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(refused.isShowing)

        val host = launchWithConsole("app_new_version=3\n")
        // Yes opens the store through the market intent and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=com.music.downloader.player", shadowOf(host.app).nextStartedActivity.dataString)
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun backClosesTheSearchThenTheDrawerThenLeaves() {
        val host = TestHost()
        val search = host.activity.findViewById<SearchView>(R.id.search_online_input)
        val drawer = host.activity.findViewById<DrawerLayout>(R.id.drawer_layout)

        // The floating button expands the search field, and the first back press only collapses
        // it.
        host.activity.findViewById<View>(R.id.fab).performClick()
        assertFalse(search.isIconified)
        host.activity.onBackPressed()
        assertTrue(search.isIconified)

        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false)
        host.activity.onBackPressed()
        // Fifty 20 ms steps give the close a full second. computeScroll has to be called each step
        // to move the drawer's scroller on.
        repeat(50) {
            // the frames that draw the drawer sliding shut
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            drawer.computeScroll()
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // Back with the drawer open only closed the drawer.
        assertFalse(host.activity.isFinishing)

        // With both the search and the drawer closed, back leaves the activity.
        host.activity.onBackPressed()
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun snackbarDismissClosesIt() {
        val host = TestHost()
        // showToast puts up a snackbar with a dismiss action, which is clicked next.
        host.activity.showToast("Download Canceled.")
        host.idle()
        host.activity.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        // A second of looper time lets the hide animation finish, so the snackbar's views are
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(host.snackbarText())
    }
}
