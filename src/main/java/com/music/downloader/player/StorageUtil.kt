/*
 * Keeps the song list as one JSON array string and the current index as an int in a private
 * SharedPreferences file, so MediaPlayerService can read what the activity chose. Writes use
 * apply: they reach disk later, but later reads in the same process already see them.
 */
package com.music.downloader.player

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

import java.util.ArrayList

//Keeps the play list and the playing index in SharedPreferences for MediaPlayerService
class StorageUtil(context: Context) {
    private val preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)

    fun storeAudio(arrayList: ArrayList<Audio>) {
        val json = JSONArray()
        for (audio in arrayList) {
            // Each song becomes an object with data, title, album and artist keys, which loadAudio
            // reads back in the order Audio's constructor takes them.
            json.put(JSONObject().put("data", audio.data).put("title", audio.title)
                .put("album", audio.album).put("artist", audio.artist))
        }
        preferences.edit().putString(AUDIO_LIST, json.toString()).apply()
    }

    fun loadAudio(): ArrayList<Audio> {
        // When nothing is stored, the "[]" default gives an empty list.
        val json = JSONArray(preferences.getString(AUDIO_LIST, "[]"))
        val audioList = ArrayList<Audio>()
        for (i in 0 until json.length()) {
            val audio = json.getJSONObject(i)
            audioList.add(Audio(audio.getString("data"), audio.getString("title"),
                audio.getString("album"), audio.getString("artist")))
        }
        return audioList
    }

    fun storeAudioIndex(index: Int) {
        preferences.edit().putInt(AUDIO_INDEX, index).apply()
    }

    /**
     * Returns -1 when no index was ever stored, and MediaPlayerService treats that as nothing to
     * play.
     */
    fun loadAudioIndex(): Int = preferences.getInt(AUDIO_INDEX, -1)

    companion object {
        private const val STORAGE = "com.music.downloader.player.STORAGE"
        private const val AUDIO_LIST = "audioArrayList"
        private const val AUDIO_INDEX = "audioIndex"
    }
}
