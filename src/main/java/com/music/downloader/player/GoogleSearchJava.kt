/*
 * Holds a Google search endpoint constant and an empty main function.
 */
package com.music.downloader.player

object GoogleSearchJava {

    val GOOGLE_SEARCH_URL = "https://www.google.com/search"

    fun main() {
    }
}
