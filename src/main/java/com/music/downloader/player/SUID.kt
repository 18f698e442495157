/*
 * Hands out increasing ids from 1, and is safe across threads through the atomic counter.
 */
package com.music.downloader.player

import java.util.concurrent.atomic.AtomicLong

//Ids unique in the process, for the online search results
object SUID {
    private val counter = AtomicLong()

    fun id(): Long = counter.incrementAndGet()
}
