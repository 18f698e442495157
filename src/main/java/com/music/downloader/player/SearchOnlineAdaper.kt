/*
 * Lists online search results as rows, each with a button that starts fetching that result's link.
 * Binding sets the title and a click handler. On click, the handler checks the network through the
 * hosting MainActivity, swaps the button for a spinner, and passes the url, row view, id and
 * position to processOnlineUserAction. getItemPosById maps a result id back to its current index.
 */
package com.music.downloader.player

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import java.util.ArrayList

//Custom RecyclerView Adapter for the online search results
class SearchOnlineAdaper(
    val searchResultList: ArrayList<Model_Details>,
    val context: Context
) : RecyclerView.Adapter<SearchOnlineAdaper.ViewHolder>() {

    class ViewHolder(
        itemView: View,
        val context: Context
    ) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(result: Model_Details) {
            val searchTitle = itemView.findViewById<TextView>(R.id.search_title)
            searchTitle.text = result.title


            // The context must be a MainActivity, or the cast throws; an offline tap only shows a
            // toast and leaves the button visible.
            itemView.findViewById<Button>(R.id.get_link).setOnClickListener {
                //if network is not available show a toast
                if (!(context as MainActivity).isNetworkAvailable()) {
                    context.showToast(context.getString(R.string.connect_to_internet))
                }
                //else show a small progress bar and start processing the link
                else {

                    // Hiding the button behind the spinner stops repeat taps while the link is
                    // being processed.
                    itemView.findViewById<ProgressBar>(R.id.getting_link).visibility = View.VISIBLE
                    itemView.findViewById<Button>(R.id.get_link).visibility = View.GONE

                    processOnlineUserAction(
                        result.url,
                        itemView,
                        context,
                        result.id,
                        layoutPosition
                    ).execute()
                }
            }

        }

    }

    //return view holder with the row layout using the adapter's context
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SearchOnlineAdaper.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.search_list_rows, parent, false)
        return ViewHolder(view, context)
    }

    override fun onBindViewHolder(
        holder: SearchOnlineAdaper.ViewHolder,
        position: Int
    ) {
        holder.bindItems(searchResultList[position])
    }

    override fun getItemCount(): Int {
        return searchResultList.size
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    /**
     * Every position gets its own view type, so a holder is only reused at the same position and a
     * row's changed spinner and button state stays with that row.
     */
    override fun getItemViewType(position: Int): Int {
        return position

    }

    /**
     * Scans the list in order and returns the first index whose id matches, or -1 if no result has
     * that id.
     */
    fun getItemPosById(id: Int): Int {
        var i = 0
        while (i < this.searchResultList.size) {
            if (id == this.searchResultList[i].id) {
                return i
            }
            i++
        }
        return -1
    }
}
