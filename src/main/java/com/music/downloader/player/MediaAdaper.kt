/*
 * Shows a list of Audio items as rows and passes taps on to the hosting activity. RecyclerView
 * inflates one row layout per holder and then binds the Audio at each position into it. Tapping a
 * row calls playAudio with that row's layout position.
 */
package com.music.downloader.player

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.ArrayList

//Custom RecyclerView Adapter
class MediaAdaper(
    val audioList: ArrayList<Audio>,
    val context: Context
) : RecyclerView.Adapter<MediaAdaper.ViewHolder>() {

    class ViewHolder(
        itemView: View,
        val context: Context
    ) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(result: Audio) {
            val songTitle = itemView.findViewById<TextView>(R.id.song_title)
            songTitle.text = result.title

            val songAlbum = itemView.findViewById<TextView>(R.id.song_album)
            songAlbum.text = result.artist

            // The context must be a MainActivity, or the cast throws; layoutPosition is read when
            // the tap happens, not when the row was bound.
            itemView.setOnClickListener {
                (context as MainActivity).playAudio(layoutPosition)

            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MediaAdaper.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.music_files_rows, parent, false)
        return ViewHolder(view, context)
    }

    override fun onBindViewHolder(
        holder: MediaAdaper.ViewHolder,
        position: Int
    ) {
        holder.bindItems(audioList[position])

    }

    /**
     * The row count follows audioList, so changes to the list only show after the adapter is
     * notified.
     */
    override fun getItemCount(): Int {
        return audioList.size
    }
}
