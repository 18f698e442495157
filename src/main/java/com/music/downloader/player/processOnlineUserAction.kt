/*
 * Scrapes a song page in the background for download links and wires one search-result row's Play
 * and Save buttons to them. doInBackground fetches the page with Jsoup, picks an anchor selector
 * by host, and passes each matching link to setToPlay and setToDownload. Those helpers attach
 * click listeners that hand the link to MainActivity, and they set the flag fields. The flags are
 * joined into a status string that onPostExecute reads on the UI thread to show either the action
 * buttons or a retry button. The context must be a MainActivity, because every path casts it.
 */
package com.music.downloader.player

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

import java.net.Proxy

import org.jsoup.Jsoup

/**
 * itemId is passed to the activity's download and cancel calls, and index is recorded as the
 * playing row when Play is tapped.
 */
class processOnlineUserAction(url: String, v: View, cont: Context, val itemId: Int, val index: Int) : AsyncTask<Void, Void, String>() {
    var link = ""
    val itemView: View
    val context: Context
    /**
     * Each flag holds the single character "0" or "1", so doInBackground can build its status
     * string by concatenation.
     */
    var foundData = "0"
    var foundMp3 = "0"
    /**
     * This default label is replaced by "Save (size)" when a link's text carries a size.
     */
    var foundMBs = "Save"
    /**
     * If this is set, it becomes the third character of the status string, which onPostExecute
     * checks as "111".
     */
    var fileExist = ""

    init {
        this.link = url
        this.itemView = v
        this.context = cont
    }

    override fun doInBackground(vararg params: Void): String? {
        // Without a network, this returns "" straight away, and onPostExecute then shows the retry
        // text.
        if ((context as MainActivity).isNetworkAvailable()) {
            try {
                val uri = Uri.parse(link)
                val protocol = uri.scheme
                val domainName = uri.authority
                // For these hosts, the page is requested over http even when the given URL uses
                // https.
                if (domainName == "djpunjab.com" || domainName == "www.djpunjab.com" || domainName == "ww.djpunjab.com") {
                    if (protocol == "https"){
                        link = link.replace("https", "http")
                    }
                }
                // Jsoup sends a fixed user agent, bypasses any proxy, follows redirects and waits
                // up to 30 seconds.
                val response = Jsoup.connect(link).userAgent("Mozilla/5.0").proxy(Proxy.NO_PROXY)
                    .followRedirects(true).timeout(30000).execute()
                // A non-200 reply leaves both flags at "0", so the result is "00" and the row
                // shows the mp3-not-found text.
                if (response.statusCode() == 200) {
                    val document = response.parse()
                    foundData = "1"
                    // Only the three host branches below can find links; any other host yields
                    // "10".
                    if (domainName == "songs-lover.com") {
                        val links = document.select("a.lk")
                        var found = false
                        for (element in links) {
                            val name = element.text().trim { it <= ' ' }
                            val href_link = element.attr("href")
                            if (name.startsWith("Download in [")) {
                                // only the first download link is bound to Play
                                if (!found) {
                                    found = setToPlay(href_link, itemView, context)
                                }
                                // Each match overwrites the Save listener, so Save uses the last
                                // matching link while Play keeps the first.
                                setToDownload(href_link, itemView, context)
                            }
                        }
                    }
                    if (domainName == "mr-jatt.com") {
                        var found = false
                        val links = document.select("a.touch")
                        for (element in links) {
                            val name = element.text().trim { it <= ' ' }
                            val href_link = element.attr("href")
                            // Links are taken only when the page URL itself starts with https.
                            if (link.substring(0, 8) == "https://") {
                                if (href_link.startsWith("https://dl.jatt.link")) {
                                    if (!found) {
                                        found = setToPlay(href_link, itemView, context)
                                    }
                                    setToDownload(href_link, itemView, context)
                                    // This requires "(" to exist and to come before ")". For
                                    // "Download (4.2 MB)", the indexes are 9 and 16, so songSize
                                    // is "4.2 MB" and the label becomes "Save (4.2 MB)". Text
                                    // without "(" gives -1, which is outside the range.
                                    if (name.indexOf("(") in 0 until name.indexOf(")")) {
                                        val songSize = name.substring(name.indexOf("(") + 1, name.indexOf(")"))
                                        foundMBs = "Save ($songSize)"
                                    }
                                }
                            }
                        }
                    }
                    if (domainName == "djpunjab.com" || domainName == "www.djpunjab.com" || domainName == "ww.djpunjab.com") {
                        var found = false
                        val links = document.select("p.dj>a")
                        for (element in links) {
                            val name = element.text().trim { it <= ' ' }
                            val href_link = element.attr("href")
                            // link was rewritten to http above, so the page's own scheme is checked
                            if (protocol == "https") {
                                if (href_link.startsWith("https://dl.jatt.link")) {
                                    if (!found) {
                                        found = setToPlay(href_link, itemView, context)
                                    }
                                    setToDownload(href_link, itemView, context)
                                    // Same bracket check as above, but with square brackets, so
                                    // "Song [3 MB]" gives "Save (3 MB)".
                                    if (name.indexOf("[") in 0 until name.indexOf("]")) {
                                        val songSize = name.substring(name.indexOf("[") + 1, name.indexOf("]"))
                                        foundMBs = "Save ($songSize)"
                                    }
                                }
                            }
                        }
                    }
                } else {
                    context.showToast("Connection Failed. Please try again.")
                }
            } catch (e: Exception) {
                context.showToast("Connection Failed. Please try again.")
                System.out.println(e)
                // Any failure, including a parse error, returns "" and leads to the retry text.
                return ""
            }

        } else {
            context.showToast(context.getString(R.string.connect_to_internet))
            return ""
        }
        // The result is "11" when the page loaded and a link was bound, and "10" when it loaded
        // but nothing matched.
        return foundData + foundMp3 + fileExist
    }


    /**
     * The listener re-checks the network at tap time, because the page was scraped earlier.
     */
    fun setToPlay(linkHref: String, iView: View, mContext: Context): Boolean{
        iView.findViewById<Button>(R.id.play_song).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!(context as MainActivity).isNetworkAvailable()){
                    context.showToast(context.getString(R.string.connect_to_internet))
                }else {
                    (mContext as MainActivity).addAudio(linkHref)
                    iView.findViewById<Button>(R.id.play_song).setText("Buffering...")
                    // These activity fields record this row as the one now buffering, and the
                    // buffer timer is reset to 0.
                    mContext.playingSongIndexFound = true
                    mContext.playingSongIndex = index
                    mContext.bufferStartTime = 0
                }
            }
        })
        // Always returns true, which stops later links from replacing the Play target.
        return true
    }

    fun setToDownload(linkHref: String, iView: View, mContext: Context){
        // This tests the page URL, not linkHref, so a non-empty page URL always binds the buttons
        // and sets foundMp3.
        if(!link.isEmpty()) {
            iView.findViewById<Button>(R.id.download_song).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    if (!(context as MainActivity).isNetworkAvailable()){
                        context.showToast(context.getString(R.string.connect_to_internet))
                    }else {
                        // The Save and Downloading buttons swap visibility, so only one of them is
                        // visible per row.
                        iView.findViewById<Button>(R.id.download_song).visibility = View.GONE
                        iView.findViewById<Button>(R.id.downloading_song).visibility = View.VISIBLE
                        (mContext as MainActivity).downloader(linkHref, itemId)
                    }
                }
            })

            // Tapping the Downloading button acts as cancel. It restores both labels and the Save
            // button, then asks the activity to cancel this link and itemId.
            iView.findViewById<Button>(R.id.downloading_song).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    iView.findViewById<Button>(R.id.download_song).setText(context.getString(R.string.online_search_download_button_text))
                    iView.findViewById<Button>(R.id.downloading_song).setText(context.getString(R.string.online_search_downloading_button_text))
                    iView.findViewById<Button>(R.id.download_song).visibility = View.VISIBLE
                    iView.findViewById<Button>(R.id.downloading_song).visibility = View.GONE
                    (mContext as MainActivity).cancelDownload(linkHref, itemId)
                }
            })
            foundMp3 = "1"
        }
    }


    override fun onPreExecute() {
        super.onPreExecute()
    }

    /**
     * Every branch hides the progress bar. Only a successful result reveals the action buttons;
     * everything else shows the get_link button.
     */
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        if(result == "111"){
            itemView.findViewById<ProgressBar>(R.id.getting_link).setVisibility(View.GONE)  // hide progress bar
            itemView.findViewById<LinearLayout>(R.id.rv_action_buttons).setVisibility(View.VISIBLE)         // show action buttons
            itemView.findViewById<Button>(R.id.download_song).setText(context.getString(R.string.play_local_mp3))
        }else if(result == "11"){
            itemView.findViewById<ProgressBar>(R.id.getting_link).setVisibility(View.GONE)  // hide progress bar
            itemView.findViewById<LinearLayout>(R.id.rv_action_buttons).setVisibility(View.VISIBLE)         // show action buttons
            itemView.findViewById<Button>(R.id.download_song).setText(foundMBs)
        }else{
            itemView.findViewById<ProgressBar>(R.id.getting_link).setVisibility(View.GONE)  // hide progress bar
            itemView.findViewById<Button>(R.id.get_link).setVisibility(View.VISIBLE)      // show try again button
            // The background and text colours are changed only on Lollipop and later, where
            // getDrawable(int) is available; older devices keep the default styling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.findViewById<Button>(R.id.get_link).setBackground(context.getDrawable(R.color.red)) // sets the bg to Red
                itemView.findViewById<Button>(R.id.get_link).setTextColor(context.getResources().getColor(R.color.white))
            }
            // A result of "10" or "00" means the page answered but no link was bound. A result of
            // "" means the request itself failed, so it gets the retry text.
            if(result == "10" || result == "00"){
                itemView.findViewById<Button>(R.id.get_link).setText(context.getString(R.string.get_link_mp3_not_found))
            }else{
                itemView.findViewById<Button>(R.id.get_link).setText(context.getString(R.string.get_link_retry))
            }
        }
    }
}
