/*
 * Launches MainActivity through a full lifecycle without TestHost. It checks that the main
 * screen's views are visible and that the three permissions are asked for in a single request, in
 * the order phone state, read storage, write storage.
 */
package com.music.downloader.player

import android.Manifest
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun showsTheMainScreenAndAsksForThePermissions() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        for (id in listOf(R.id.toolbar, R.id.search_online_input, R.id.media_list_view, R.id.play, R.id.seekBar)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals(
            listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }
}
