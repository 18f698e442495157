/*
 * Immutable search result record; its id lets the adapter find the result's row.
 */
package com.music.downloader.player

data class Model_Details(val title: String, val des: String, val url: String, val id:Int)
