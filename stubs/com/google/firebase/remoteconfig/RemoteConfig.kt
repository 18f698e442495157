/*
 * Stand-in for Firebase Remote Config, with only the members the app calls. The console is a
 * properties file whose path is given in the system property "remoteconfig.console": fetch reads
 * the remote values from it, and without it there are none, so the in-app defaults stand.
 */
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser
import java.io.FileReader
import java.util.Properties
import java.util.concurrent.Callable

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var fetched: Map<String, String> = emptyMap()
    private var active: Map<String, String> = emptyMap()
    private var settings = FirebaseRemoteConfigSettings(false)

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

    fun getInfo() = FirebaseRemoteConfigInfo(settings)

    /** Reads the <entry><key/><value/></entry> pairs of an XML resource. */
    fun setDefaults(resourceId: Int) {
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = ""
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> defaults[key] = parser.text.trim()
                }
            }
        }
        parser.close()
    }

    /**
     * The cache expiration is ignored and the file is read again on every call, whereas Firebase
     * serves its cached values while they are younger than that age.
     */
    fun fetch(cacheExpirationSeconds: Long): Task<Void> = Tasks.call<Void>(Callable {
        val values = Properties()
        System.getProperty(CONSOLE_PROPERTY)?.let { path -> FileReader(path).use { values.load(it) } }
        fetched = values.stringPropertyNames().associateWith { values.getProperty(it) }
        null
    })

    /**
     * Always returns true, even when nothing was fetched or the values are already active, whereas
     * Firebase returns false in those cases.
     */
    fun activateFetched(): Boolean {
        active = fetched
        return true
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    companion object {
        const val CONSOLE_PROPERTY = "remoteconfig.console"
        private val singleton by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance() = singleton
    }
}

class FirebaseRemoteConfigInfo(private val configSettings: FirebaseRemoteConfigSettings) {
    fun getConfigSettings() = configSettings
}

class FirebaseRemoteConfigSettings(private val developerModeEnabled: Boolean) {
    fun isDeveloperModeEnabled() = developerModeEnabled

    class Builder {
        private var developerModeEnabled = false

        fun setDeveloperModeEnabled(enabled: Boolean): Builder {
            developerModeEnabled = enabled
            return this
        }

        fun build() = FirebaseRemoteConfigSettings(developerModeEnabled)
    }
}
