package com.music.downloader.player

//Audio file shown in each row of the RecyclerView
data class Audio(
    val data: String,
    val title: String,
    val album: String,
    val artist: String
)
