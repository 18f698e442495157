/*
 * Lists the device's music from MediaStore, plays it through MediaPlayerService, runs online song
 * searches in background tasks that scrape result pages into a RecyclerView, and downloads chosen
 * links with DownloadManager while showing per-row progress. updatePosition re-posts itself on a
 * shared Handler every 100 ms and polls the static player to refresh the seek bar, time labels,
 * play icon and buffering text. A submitted query creates a fresh result list and adapter, and
 * starts one ProcessSearchQuery per source URL; each task appends its rows to the list captured
 * when it was created. download() registers the completion receiver, enqueues the request, maps
 * the download id to the row's item id in downloadingProgressQueue, and starts a
 * ProgressCounterThread that reports back through setDownloadProgress. onResume resets
 * serviceBound to false before anything else, so the next playAudio call goes through the
 * start-and-bind path.
 */
package com.music.downloader.player

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.io.File
import java.net.Proxy
import java.net.URLEncoder
import java.text.DecimalFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

import org.jsoup.Jsoup

/**
 * Implements NavigationView.OnNavigationItemSelectedListener, but onNavigationItemSelected only
 * returns true, so drawer item taps have no effect here.
 */
class MainActivity() : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Same object as this; gives listeners and inner classes a Context without having to write
     * this@MainActivity.
     */
    val context =  this

    /**********     App Firebase new version Updater  *************************/
    private val APP_CURRENT_VERSION = 1
    /**
     * Remote Config key whose value is parsed as an Int in checkForUpdate and compared against
     * APP_CURRENT_VERSION (1).
     */
    private var APP_NEW_VERSION_KEY = "app_new_version"
    /**
     * Remote Config key whose text is appended unchanged after the separator string in the update
     * dialog.
     */
    private var APP_WHATS_NEW_KEY = "app_whats_new"

    /** ~~~~~~~~~~~~~~~~~~~ LOCAL REGISTER VARS ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ */


    /**** Permissions ****/
    val REQUEST_ID_MULTIPLE_PERMISSIONS = 1

    private var STORAGE_PERMISSION_FROM_SETTINGS: Boolean? = true


    /**
     * Maps a URL to true once download() has enqueued it; downloader() refuses a URL whose entry
     * is true, and cancelDownload sets it back to false.
     */
    internal var downloadingQueue: MutableMap<String, Boolean> = HashMap()
    /**********Variables to track the download status of files to activate download button ****/
    internal var downloadingShareQueue: MutableMap<String, Boolean> = HashMap()
    /**********Variables to track the Download ID and Download Itme Position ****/
    internal var downloadingProgressQueue: MutableMap<Long, Int> = HashMap()
    internal var downloadingFileSize: MutableMap<Long, Int> = HashMap()

    /**********Variables to store the complete songs list ****/
    var showSearchHint = true
    /**
     * Local tracks shown in media_list_view. The adapter holds the list instance it was built
     * with, so loadAudio replaces this list and the adapter together.
     */
    var audioList = ArrayList<Audio>()
    /**
     * Built from the initial empty audioList; loadAudio swaps in a new adapter whenever the list
     * is rebuilt.
     */
    var songsAdaper : MediaAdaper = MediaAdaper(audioList, this)
    /**
     * Online results for the current query. Each submit replaces both this list and
     * searchOnlineAdapter, so rows from an earlier query cannot mix into the new adapter.
     */
    var searchResultsList =  ArrayList<Model_Details>()
    var searchOnlineAdapter : SearchOnlineAdaper = SearchOnlineAdaper(searchResultsList, context)
    /**
     * A single Runnable instance, so handler.removeCallbacks in onDestroy and action_exit can
     * cancel exactly what updatePosition posts.
     */
    private val updatePositinRunnable = Runnable { updatePosition() }
    /**
     * Milliseconds of continuous buffering before the "taking too long" text appears in
     * bufering_info.
     */
    var bufferWaitTime = 40*1000 // 40 sec
    /**
     * Adapter position in searchResults of the online row being played; -1 means none, and the
     * buffering text and the reset in playAudio are skipped.
     */
    var playingSongIndex = -1
    var downloadingSongIndex = -1
    /**
     * Gate for setDownloadProgress: a new search clears it so old progress is not written into new
     * rows, and downloader() sets it again.
     */
    var downloadingSongIndexFound = true
    /**
     * Cleared on every submit, so updatePosition stops writing buffering text into rows of a fresh
     * result list.
     */
    var playingSongIndexFound = false
    /**
     * True when audioList has changed since it was last written to StorageUtil; playAudio writes
     * the list again and then clears the flag.
     */
    var updateAudioList = false
    /**
     * True while the search box holds text; setDownloadProgress only updates result rows while
     * this is true.
     */
    var isSearching = false
    /**
     * Time in milliseconds, held as an Int, when the current buffering period started; 0 means no
     * period is being timed.
     */
    var bufferStartTime = 0
    var downloadReceiverListnerRegistered = false
    val serviceConnection : ServiceConnection = ServiceConnectionImpl()
    /**
     * Set once this activity has called bindService; onDestroy unbinds only when it is true.
     */
    var serviceConnectionBound = false

    /**
     * Assigned only inside the network-available branch of onCreate, so no code path may touch it
     * when that branch was skipped.
     */
    lateinit var mAdView: AdView
    /**
     * Assigned in download() just before each enqueue.
     */
    lateinit var manager: DownloadManager



    /**
     * Shared by every instance of the activity, so the player reference and the Handler outlive
     * any single activity object.
     */
    companion object {
        private val STEP_VALUE = 4000
        /**
         * Poll interval of updatePosition, in milliseconds.
         */
        private val UPDATE_FREQUENCY = 100
        /**
         * Handler() with no argument binds to the looper of the thread that first initialises the
         * companion object.
         */
        private val handler : Handler = Handler()
        val Broadcast_PLAY_NEW_AUDIO= "PLAY_NEW_AUDIO"
        /**
         * Service instance used by sendPlayerAction, changeState and updatePosition; null means no
         * service is available, and those methods then skip their player work.
         */
        var player : MediaPlayerService? = null
        internal var serviceBound : Boolean = false
        val mcontext = this
        @JvmField
        var isMovingSeekBar: Boolean = false
    }

    /**
     * Hands the action straight to the service object's handleIncomingActions instead of calling
     * startService. When player is null the safe call makes this a no-op.
     */
    fun sendPlayerAction(action : String) {
        val playerIntent = Intent(context, MediaPlayerService::class.java)
        playerIntent.setAction(action)
        player?.handleIncomingActions(playerIntent)
    }


    /**
     * Syncs the play button icon and the title label with the service; it returns early until a
     * player exists.
     */
    fun changeState() {
        if(MainActivity.player == null) {
            return
        }
        // Shows the pause icon while playing and the play icon otherwise, so the icon shows the
        // action a tap would take.
        if (player!!.getIsPlaying()) {
            findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.ic_pause);
        }else {
            findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.ic_play);
        }
        /**
         * Update the Songs Title
         */
        findViewById<TextView>(R.id.selecteditem).setText(player!!.getActiveAudio()!!.title)
    }


    /**
     * This method is called at a regular interval to update the seekbar's and timebar's (duration, current)
    */
    fun updatePosition() {

        // With no service or no MediaPlayer the whole refresh is skipped, but changeState and the
        // re-post below still run, so polling goes on until a player appears.
        if(MainActivity.player?.mPlayer() != null) {
            try {
                val player : MediaPlayer? = MainActivity.player?.mPlayer()!!
                /**
                 * Updating the status of buffering of File
                 */
                if (MainActivity.player!!.bufferingPercent() > 0 && playingSongIndexFound && playingSongIndex > -1) {

                    // At 100 percent the row shows the playing label; below that it shows the
                    // buffering label plus the percent, for example "(42)".
                    if( MainActivity.player!!.bufferingPercent() >= 100 ) {
                        val viewHolder =
                                findViewById<RecyclerView>(R.id.searchResults).findViewHolderForAdapterPosition(playingSongIndex)
                        viewHolder!!.itemView.findViewById<Button>(R.id.play_song).setText(
                                getString(
                                        R.string.online_song_playing
                                )
                        )

                    } else {
                        // findViewHolderForAdapterPosition returns null for a row that is not
                        // bound on screen, so the !! below throws NullPointerException, which the
                        // catch at the end absorbs.
                        val percent: Int = MainActivity.player!!.bufferingPercent()
                        val viewHolder =
                                findViewById<RecyclerView>(R.id.searchResults).findViewHolderForAdapterPosition(playingSongIndex)
                        viewHolder!!.itemView.findViewById<Button>(R.id.play_song).setText(
                                getString(
                                        R.string.online_song_buffering
                                ) + " (" + percent + ")"
                        )
                    }

                }

                /**
                 * Update song duration and timer
                 */
                if( MainActivity.player!!.isBuffring() ) {
                    // While buffering, the spinner takes the play button's place.
                    findViewById<ProgressBar>(R.id.loading_song).setVisibility(View.VISIBLE)
                    findViewById<ImageButton>(R.id.play).setVisibility(View.GONE)
                    // The first buffering tick records the start time. Later ticks compare against
                    // it: with a start at T, the message appears on the first tick after T + 40000
                    // ms.
                    if( bufferStartTime == 0 ) {
                        bufferStartTime = Calendar.getInstance().getTimeInMillis().toInt()
                    } else if(bufferStartTime + bufferWaitTime < Calendar.getInstance().getTimeInMillis().toInt()) {
                        findViewById<TextView>(R.id.bufering_info).setText(
                                getString(
                                        R.string.file_buffering_taking_too_long
                                )
                        )
                        findViewById<TextView>(R.id.bufering_info).setVisibility(View.VISIBLE)
                    }
                    // During buffering the seek bar and both time labels are zeroed, so they read
                    // 00:00 until playback data is available.
                    if( player != null ) {
                        findViewById<SeekBar>(R.id.seekBar).setMax(0)
                        findViewById<SeekBar>(R.id.seekBar).setProgress(0)
                        findViewById<TextView>(R.id.duration_total).setText(milliToTime(0L))
                        findViewById<TextView>(R.id.duration_current).setText(milliToTime(0L))
                        findViewById<TextView>(R.id.selecteditem).setText(MainActivity.player!!.getActiveAudio()!!.title)
                    }
                } else {
                    // When buffering ends, the spinner and the warning are hidden and
                    // bufferStartTime is reset, so the next buffering period is timed from zero.
                    findViewById<ProgressBar>(R.id.loading_song).setVisibility(View.GONE)
                    findViewById<ImageButton>(R.id.play).setVisibility(View.VISIBLE)
                    findViewById<TextView>(R.id.bufering_info).setVisibility(View.GONE)
                    bufferStartTime = 0
                    if (player != null) {
                        // The seek bar's max and progress both use MediaPlayer milliseconds, so
                        // the seek bar position maps directly to the playback position.
                        findViewById<SeekBar>(R.id.seekBar).setMax(player.duration)
                        findViewById<SeekBar>(R.id.seekBar).setProgress(player.currentPosition)
                        findViewById<TextView>(R.id.duration_total).setText(
                                milliToTime(
                                        player
                                                .duration
                                                .toLong()
                                )
                        )
                        findViewById<TextView>(R.id.duration_current).setText(
                                milliToTime(
                                        player
                                                .currentPosition
                                                .toLong()
                                )
                        )
                    }
                }
            }catch (e : NullPointerException) {
                println("================== NullPointerException | updatePosition")
                println(e)
            }
        }

        changeState()
        // Schedules the next tick. The chain stops only through removeCallbacks in onDestroy or in
        // action_exit.
        handler.postDelayed(updatePositinRunnable, UPDATE_FREQUENCY.toLong())
    }




    /**
     * Wires the search box, drawer, playback controls, both lists and the ads. Remote Config is
     * fetched only when a network is available at creation time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        /**
         * Set the Toolbar
         */
        setSupportActionBar(findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar));
        val ab = getSupportActionBar()
        // The toolbar shows no up arrow.
        ab!!.setDisplayHomeAsUpEnabled(false)
        /**
         * Set view bufering_info in focused state to enable autocrawling of text
         */
        findViewById<TextView>(R.id.bufering_info).setSelected(true)

        // Adds a submit button to the SearchView, so a search runs on tap as well as on the
        // keyboard action.
        findViewById<android.widget.SearchView>(R.id.search_online_input).setSubmitButtonEnabled(true);

        findViewById<android.widget.SearchView>(R.id.search_online_input).setOnQueryTextListener(object : android.widget.SearchView.OnQueryTextListener {

            // Starts a new online search: it hides the hint, builds a new result list and adapter,
            // and attaches them before any task runs.
            override fun onQueryTextSubmit(query: String): Boolean {
                showSearchHint = false
                isSearching = true
                // Keeps updatePosition from writing buffering text into a row of the new list at
                // the old position.
                playingSongIndexFound = false
                findViewById<TextView>(R.id.searchHint).setVisibility(View.GONE)
                searchResultsList = ArrayList()
                searchOnlineAdapter = SearchOnlineAdaper(searchResultsList, context)

                findViewById<RecyclerView>(R.id.searchResults)!!.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false))
                findViewById<RecyclerView>(R.id.searchResults)!!.setAdapter(searchOnlineAdapter)

                // Without a network only a message is shown, and the new empty list stays in
                // place.
                if (isNetworkAvailable()) {
                    // Stops setDownloadProgress from updating rows until downloader() runs again.
                    clearDownloadingQueueList()
                    val searchUrls = ArrayList<String>()
                    // The query is URL-encoded as UTF-8 before being put into the search URL.
                    searchUrls.add(0, "http://songs-lover.com/music/search.php?ty=" + URLEncoder.encode(query, "UTF-8") + "&sh=Song")
                    searchUrls.add(1, "https://www.google.co.in/search?q=" + URLEncoder.encode(query, "UTF-8") + " site:mr-jatt.com&num=10")

                    // execute() queues each task on AsyncTask's default serial executor, so the
                    // two sources are fetched one after the other, and each appends its rows on
                    // completion.
                    for (url in searchUrls) {
                        val search = ProcessSearchQuery(url)
                        search.execute()
                    }
                } else {
                    showToast(context.getString(R.string.connect_to_internet))
                }
                // Returning false leaves the SearchView's own submit handling in place.
                return false
            }

            // Emptying the box returns to the local list and reloads it from MediaStore; typing
            // any text hides the local list and shows the results list.
            override fun onQueryTextChange(newText: String): Boolean {
                if(newText.length <1) {
                    isSearching = false
                    bufferStartTime = 0
                    findViewById<TextView>(R.id.bufering_info).setVisibility(View.GONE)
                    findViewById<RecyclerView>(R.id.searchResults)!!.setVisibility(View.GONE)
                    findViewById<RecyclerView>(R.id.media_list_view).setVisibility(View.VISIBLE)
                    findViewById<TextView>(R.id.searchHint).setVisibility(View.GONE)
                    // Rebuilds audioList and sets updateAudioList, so the next playAudio stores
                    // the fresh list.
                    loadAudio()
                    showSearchHint = true
                    findViewById<ProgressBar>(R.id.searchingProgress)!!.setVisibility(View.GONE)
                } else {
                    isSearching = true
                    if(showSearchHint) {
                        findViewById<TextView>(R.id.searchHint).setVisibility(View.VISIBLE)
                    }
                    findViewById<RecyclerView>(R.id.media_list_view).setVisibility(View.GONE)
                    findViewById<RecyclerView>(R.id.searchResults)!!.setVisibility(View.VISIBLE)
                }

                // The hint is hidden whenever results already exist, even after the branches above
                // have shown it.
                if(searchResultsList.size> 0) {
                    findViewById<TextView>(R.id.searchHint).setVisibility(View.GONE)
                }
                return false
            }
        })


        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener(FabClickListener())

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
                this, drawer, findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()


        // The toggle still tracks drawer state, but the toolbar's drawer indicator is hidden.
        toggle.isDrawerIndicatorEnabled = false

        /**
         * Adding Listener to the Seekbar
         */
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(seekBarChanged)

        /**
         * Adding Listener to the Control Buttons
         */
        findViewById<ImageButton>(R.id.previous).setOnClickListener(OnButtonClick)
        // One listener handles all control buttons; it tells them apart by view id.
        findViewById<ImageButton>(R.id.play).setOnClickListener(OnButtonClick)
        findViewById<ImageButton>(R.id.next).setOnClickListener(OnButtonClick)
        // OnButtonClick has no branch for loading_song, so tapping the spinner does nothing.
        findViewById<ProgressBar>(R.id.loading_song).setOnClickListener(OnButtonClick)


        // Attaches the initial empty result adapter; a submit later replaces it.
        findViewById<RecyclerView>(R.id.searchResults)!!.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false))
        findViewById<RecyclerView>(R.id.searchResults)!!.setAdapter(searchOnlineAdapter)




        // Shows the initial audioList, which stays empty until loadAudio runs.
        findViewById<RecyclerView>(R.id.media_list_view).setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false))
        findViewById<RecyclerView>(R.id.media_list_view).setAdapter(songsAdaper)



        /**
         * Show Adds if network is available
         */
        if (isNetworkAvailable()) {
            // The Mobile Ads SDK is initialised only on this network path, the same path that
            // assigns mAdView.
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
            mAdView = findViewById<AdView>(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            mAdView.setAdListener(object : AdListener() {
                // The ad's wrapper layout is made visible only once an ad has actually loaded.
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    findViewById<LinearLayout>(R.id.adViewWrap).setVisibility(View.VISIBLE)
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // Code to be executed when an ad request fails.
                }

                override fun onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                override fun onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                override fun onAdClosed() {
                    // Code to be executed when when the user is about to return
                    // to the app after tapping on an ad.
                }
            })

            try {
                // Any exception from loadAd is printed, and onCreate carries on.
                mAdView.loadAd(adRequest)
            } catch (e: Exception) {
                println(e)
            }


            /**
             * Remote Config for updating app
             */
            remoteConfigFetch()
        }

    }

    /** ############################### RECEIVERS ############################## */


    private val OnButtonClick = View.OnClickListener { v ->
        when(v.id) {
            // Previous and next are passed to the service as actions; with no player they do
            // nothing.
            R.id.previous-> {
                sendPlayerAction(MediaPlayerService.ACTION_PREVIOUS)
            }
            R.id.play-> {
                // With no service yet, playback starts from the first entry of audioList.
                if(MainActivity.player == null) {
                    playAudio(0);
                }
                else {
                    if (MainActivity.player!!.getIsPlaying()) {
                        sendPlayerAction(MediaPlayerService.ACTION_PAUSE)
                    }
                    else {
                        sendPlayerAction(MediaPlayerService.ACTION_PLAY)
                    }
                    // Refreshes the icon and time labels right away instead of waiting for the
                    // next tick.
                    updatePosition()
                }
            }
            R.id.next-> {
                sendPlayerAction(MediaPlayerService.ACTION_NEXT)
            }
        }
    }



    /**
     * Kept in a field so one listener instance is attached in onCreate.
     */
    private val seekBarChanged = SeekBarChanged()


    /**
     * Plays the item at audioIndex of audioList. When not bound it stores the list and index, then
     * starts and binds the service; when bound it stores only what changed and sends another start
     * request.
     */
    fun playAudio(audioIndex: Int) {

        //Check is service is active
        if (!serviceBound) {
            //Store Serializable audioList to SharedPreferences
            val storage = StorageUtil(applicationContext)
            // The list and the index are written before the service is started, so they are
            // already stored when it starts.
            storage.storeAudio(audioList)
            storage.storeAudioIndex(audioIndex)
            val playerIntent = Intent(this, MediaPlayerService::class.java)
            // A started service keeps running after unbinding; bindService then connects
            // serviceConnection to that same service.
            startService(playerIntent)
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            serviceConnectionBound = true
            // The list was just stored, so the pending-change flag is cleared.
            updateAudioList = false
        } else {
            //Store the new audioIndex to SharedPreferences
            val storage =  StorageUtil(applicationContext)
            // The list is written again only when loadAudio or addAudio has replaced it since the
            // last store.
            if(updateAudioList) {
                storage.storeAudio(audioList)
                updateAudioList = false
            }
            // Only the index changes on this path; it is stored before the start request goes out.
            storage.storeAudioIndex(audioIndex)

            //Service is active
            startService(Intent(this, MediaPlayerService::class.java))
        }

        /**
         * Making the Online Play button inactive when bufferring
         */
        if(playingSongIndex > -1) {

            // Resets the previous online row's button to the play label. The safe calls skip the
            // reset when that row is not bound on screen.
            val viewHolder = findViewById<RecyclerView>(R.id.searchResults).findViewHolderForAdapterPosition(playingSongIndex)
            viewHolder?.itemView?.findViewById<Button>(R.id.play_song)?.setText(getString(R.string.online_search_play_link_button_text))
        }
    }

    /**
     * Rebuilds the local list from MediaStore and attaches a fresh adapter. A null or empty cursor
     * leaves the list empty.
     */
    fun loadAudio() {
        val contentResolver = getContentResolver()

        // Keeps only rows that MediaStore marks as music.
        val selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0"
        // Newest-modified files come first, so index 0 is the most recently changed track.
        val sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC"
        // A null projection returns every column; the four needed columns are looked up by name
        // below.
        val cursor = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, // Uri
                null,
                selection,
                null,
                sortOrder
        )

        audioList = ArrayList<Audio>()
        songsAdaper = MediaAdaper(audioList, this)
        findViewById<RecyclerView>(R.id.media_list_view).setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false))
        findViewById<RecyclerView>(R.id.media_list_view).setAdapter(songsAdaper)
        // Marks the list as changed, so playAudio stores it with StorageUtil before the index.
        updateAudioList = true
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                // The DATA column holds the file path, which becomes the Audio source.
                val data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
                val title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
                val album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))
                val artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                audioList.add(Audio(data, title, album, artist))
            }

            songsAdaper.notifyDataSetChanged()
        }
        // The cursor is closed whether or not it had rows.
        cursor?.close()
    }


    /**
     * Plays a single URL as the only item: it derives a title from the file name, puts placeholder
     * album and artist names, and plays index 0.
     */
    fun addAudio(source: String) {
        var title = URLUtil.guessFileName(source, null, null)
        // Drops the last extension only when a dot appears after position 0; "track.mp3" becomes
        // "track", while ".mp3" is kept as it is.
        if (title.indexOf(".") > 0) {
            // remove last extension.
            title = title.substring(0, title.lastIndexOf("."))
        }
        // The list is cleared so the stream is the only entry, which makes audioList.size - 1
        // equal to 0.
        audioList.clear()
        val album = getString(R.string.unkown_album_placeholder)
        val artist =  getString(R.string.unkown_artist_placeholder)
        audioList.add(Audio(source, title, album, artist))
        updateAudioList = true
        playAudio(audioList.size-1)


    }

    fun downloader(url: String, itemId : Int ) {
        // Turns progress updates back on, since a new search clears this flag.
        downloadingSongIndexFound = true
        // A URL already marked as downloading is refused with a message; this check reads only
        // downloadingQueue.
        if (downloadingQueue.get(url) == true) {
            showToast(
                getString(
                    R.string.already_downloading_file_please_wait
                )
            )
            return
        }

            // Starts with suffix 0, meaning the plain file name; download() raises the suffix
            // while the name is taken.
            download(url, 0, itemId);
    }

    fun urlDecode(url: String) : String {
        return Uri.decode(url)
    }


    /**
     * Files go into a folder named after the app_name string, directly under external storage.
     */
    private fun fileGetDownloadDir() : String {
        return getString(
            R.string.app_name
        )
    }


    /**
     * Builds the target path for a URL. A guessed name ending in "html" gets "mp3" in place of
     * those four letters, so "song.html" becomes "song.mp3".
     */
    fun fileGetFullPath(url: String) : String {
        var fileName = URLUtil.guessFileName(url, null, null)
        if(fileName.endsWith("html")) {
            fileName = fileName.substring(0, fileName.length - "html".length) + "mp3"
        }
        return (Environment.getExternalStorageDirectory().toString() + "/" + fileGetDownloadDir() + "/" + fileName)
    }

    /**
     * Joins the external storage root, the app folder and the given name; an empty name gives the
     * folder path with a trailing slash.
     */
    fun fileGeAbsolutePath(filename: String) : String {
        return (Environment.getExternalStorageDirectory().toString() + "/" + fileGetDownloadDir() + "/" + filename)
    }


    /**
     * mkdirs also creates any missing parent folders; its result is not checked.
     */
    private fun createDirectoryAndSaveFile(_dir : String) {
        if (!( File(_dir).exists())) {

           File(_dir).mkdirs()
        }


    }

    /**
     * Sends the share text and the store link for this package as a plain-text ACTION_SEND.
     */
    fun shareApp() {
        val packageName = getApplicationContext().getPackageName()
        val shareText =  getString(R.string.action_share_app_text) + "\n\n https://play.google.com/store/apps/details?id=" + packageName
        val share = Intent()
        share.setAction(Intent.ACTION_SEND)
        share.putExtra(Intent.EXTRA_TEXT, shareText)
        share.setType("text/plain")
        startActivity(share)
    }

    /**
     * Opens the store page for this package through the market: scheme, and falls back to the web
     * page when no app handles that scheme.
     */
    fun rateApp() {

        val packageName = getApplicationContext().getPackageName()
        val uri = Uri.parse("market://details?id=" + packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // FLAG_ACTIVITY_NEW_DOCUMENT is added only from Lollipop on; older versions get the other
        // two flags alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        } else {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)))
        }

    }


    /**
     * Saves serviceBound, although onResume sets it back to false after a restore.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putBoolean("ServiceState", serviceBound)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        serviceBound = savedInstanceState.getBoolean("ServiceState")
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops the polling chain, so updatePosition does not run against a destroyed activity.
        handler.removeCallbacks(updatePositinRunnable)
        // Unbinding is only valid when bound; unbindService on an unbound connection throws.
        // serviceBound is reset in onResume, so this activity's own bindService is what counts.
        if (serviceConnectionBound) {
            unbindService(serviceConnection)
        }
    }

    override fun onResume() {
        super.onResume()
        // After every resume the next playAudio takes the start-and-bind branch, which stores the
        // list again and sets serviceConnectionBound.
        serviceBound = false
        // Loads the list only when all permissions are already held. Otherwise a request is made,
        // and onRequestPermissionsResult loads the list once everything is granted.
        if( checkAndRequestPermissions() ) {
            loadAudio()
        }

        // Starts, or adds to, the 100 ms refresh chain.
        updatePosition()
    }
    /**
     * Back closes an expanded search box first, then an open drawer, and only after that does the
     * default back handling run.
     */
    override fun onBackPressed() {
        if (! findViewById<android.widget.SearchView>(R.id.search_online_input).isIconified()) {
            findViewById<android.widget.SearchView>(R.id.search_online_input).setQuery("",false)
            findViewById<android.widget.SearchView>(R.id.search_online_input).clearFocus()
            findViewById<android.widget.SearchView>(R.id.search_online_input).setIconified(true);
        } else if ( findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START) ) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Handles the overflow menu. Exit is the only item that tears down the service and ends the
     * process.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_exit -> {
                handler.removeCallbacks(updatePositinRunnable)
                // Unbinds, sends the exit action and stops the service only when serviceBound is
                // set; after onResume that means only when playAudio has run since then.
                if (serviceBound) {
                    unbindService(serviceConnection)
                    sendPlayerAction(MediaPlayerService.ACTION_EXIT)
                    val stopIntent = Intent(this@MainActivity, MediaPlayerService::class.java)
                    context.stopService(stopIntent)
                }
                finish();
                // System.exit ends the whole process right after finish().
                System.exit(0);
            }
            R.id.action_share -> {
                shareApp()
            }
            R.id.action_rate_app -> {
                rateApp()
            }
            R.id.action_refresh_list -> {
                loadAudio()
            }
            else ->// If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item)
        }
        // Items handled above also return the superclass result, not true.
        return super.onOptionsItemSelected(item)
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return true
    }




    /**********##########Permissions ##########**********/
    private fun checkAndRequestPermissions(): Boolean {
        // Below Android M permissions are granted at install time, so the method reports true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionPHONE_STATE = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            )
            val readStorage = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            val writeStorage = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            // Only the missing permissions are requested; when all three are held, nothing is
            // requested and true is returned.
            val listPermissionsNeeded = ArrayList<String>()
            if (permissionPHONE_STATE != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE)
            }
            if (readStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (writeStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(
                    this,
                    listPermissionsNeeded.toTypedArray(),
                    REQUEST_ID_MULTIPLE_PERMISSIONS
                )
                // False means the request is pending; the answer arrives in
                // onRequestPermissionsResult.
                return false
            }
            return true
        } else {
            return true
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.d("LOG_PERMISSION", "Permission callback called-------")
                when (requestCode) {
                    REQUEST_ID_MULTIPLE_PERMISSIONS -> {
                        // Pre-filled with "granted", so any of the three permissions that is
                        // absent from the result arrays counts as granted.
                        val perms = HashMap<String, Int>()

                        perms[Manifest.permission.READ_PHONE_STATE] = PackageManager.PERMISSION_GRANTED
                        perms[Manifest.permission.READ_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
                        perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED

                        // An empty grantResults, which happens when the request is interrupted,
                        // leads to no action at all.
                        if (grantResults.size > 0) {
                            for (i in permissions.indices)
                                perms[permissions[i]] = grantResults[i]
                            // The list is loaded only when all three permissions end up granted.
                            if (perms[Manifest.permission.READ_PHONE_STATE] == PackageManager.PERMISSION_GRANTED
                                    && perms[Manifest.permission.READ_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED
                                    && perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED)
                            {
                                Log.d("LOG_PERMISSION", "Phone state and storage permissions granted")
                                loadAudio()
                                // process the normal flow

                            } else {
                                Log.d("LOG_PERMISSION", "Some permissions are not granted ask again ")
                                //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                                // shouldShowRequestPermissionRationale will return true
                                //show the dialog or snackbar saying its necessary and try again otherwise proceed with setup.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    showDialogOK("Phone state and storage permissions required for this app",
                                            DialogInterface.OnClickListener { dialog, which ->
                                                when (which) {
                                                    // OK requests the missing permissions again; Cancel
                                                    // shares this listener but has no branch, so it just
                                                    // closes the dialog.
                                                    DialogInterface.BUTTON_POSITIVE ->  checkAndRequestPermissions()

                                                }
                                            })
                                }
                                //permission is denied (and never ask again is  checked)
                                //shouldShowRequestPermissionRationale will return false
                                else {
                                    showToast("Go to settings and enable permissions")
                                }
                            }
                        }
                    }
                }

    }

        /**
         * Both buttons get the same listener, which tells them apart by the which argument.
         */
        private fun showDialogOK(message: String, okListener: DialogInterface.OnClickListener) {
            AlertDialog.Builder(this@MainActivity)
                    .setMessage(message)
                    .setPositiveButton("OK", okListener)
                    .setNegativeButton("Cancel", okListener)
                    .create()
                    .show()
        }


    /**
     * Shows a long Snackbar over the content view with a DISMISS action.
     */
    fun  showToast( msg : String) {
        val snackbar = Snackbar.make(findViewById<View>(android.R.id.content), msg, Snackbar.LENGTH_LONG)

        snackbar.setAction("DISMISS", SnackbarDismissListener(snackbar))
        snackbar.show()
    }



    /**
     * Formats minutes and the remaining seconds: 125000 ms gives 2 minutes and 125 - 120 = 5
     * seconds, so "02:05". Minutes are not wrapped into hours, so 3725000 ms gives "62:05".
     */
    fun  milliToTime( millis : Long ) : String {
        return String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        )
    }


    /**********
     * Returns True if Network is connected otherwise return False
     **********/

    fun isNetworkAvailable() : Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE)
        var isNetworkAvailable = false
        // The type check also covers getSystemService returning null; the method then reports
        // false.
        if (cm is ConnectivityManager) {
            val activeNetwork:  NetworkInfo? = cm.activeNetworkInfo;
            if(activeNetwork != null) {
                isNetworkAvailable = activeNetwork.isConnected()
            }
        }
        return  isNetworkAvailable
    }


    /**
     * Clears only the progress flag; the maps keep their entries.
     */
    public fun clearDownloadingQueueList() {
        downloadingSongIndexFound= false;
    }


    /**
     * Download ID from the Song Download ID
     */
    fun getDownloadIdByItemId(itemId: Int) : Long {
        // Returns the first download id whose stored item id matches, or -1. downloadId is reset
        // to -1 after every mismatch, so a loop that ends without a break, or an empty map,
        // returns -1. If two ids share an item id, which one wins depends on HashMap order.
        var downloadId : Long = -1;
        for((key, value) in downloadingProgressQueue) {
            downloadId = key
            if(itemId == value) {
                break
            }
            downloadId = -1
        }
        return downloadId
    }

    /**
     * Cancel download
     */
    fun cancelDownload(url: String, itemId: Int) {
        // -1 means no download is known for this item, and then nothing happens.
        val downloadID = getDownloadIdByItemId(itemId)
        if(downloadID > -1) {
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The map entry stays with item id 0, and the URL is marked as not downloading, so
            // downloader() accepts that URL again.
            downloadingProgressQueue.set(downloadID, 0)
            downloadingQueue.set(url, false)
            manager.remove(downloadID)
            showToast("Download Canceled.")
        }
    }



    //**********-@-@-@-@-@-@-@- DOWNLOAD METHODS -@-@-@-@-@-@-@-@**************//

    fun getFileSize(size : Long) : String {
        // ( 1024 bytes == 1 KB )
        if(size <=0) {
            // A zero or negative size returns "0" with no unit.
            return "0"
        }

        val units =  arrayOf("B", "KB", "MB", "GB", "TB")
        // The exponent is the integer part of log base 1024 of size: 1536 gives about 1.058, so 1,
        // and the result is 1536 / 1024 = "1.5 KB".
        val digitGroups = ( Math.log10(size.toDouble() ) / Math.log10(1024.0) ).toInt()

        // At most one decimal place, with grouping separators in the integer part.
        return DecimalFormat("#,##0.#").format(
            size.toDouble () / Math.pow(
               1024.0,
                digitGroups.toDouble()
           )
       ) + " " + units[digitGroups]
    }

    /**
     * Downloads url into the app folder. newName is a numeric suffix that rises until the name is
     * free; index is the result row's item id, stored for progress updates.
     */
    fun download(url: String, newName: Int, index: Int) {
        val directory_path: String

        directory_path = fileGeAbsolutePath("")

        // create directory if dir not exist.
        createDirectoryAndSaveFile(directory_path)

        // The name is derived from the URL again on every recursion, so suffixes never stack, as
        // in "song - 1 - 2".
        var fileName = URLUtil.guessFileName(url, null, null)

        // "song.html" becomes "song.mp3".
        if (fileName.endsWith("html")) {
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".mp3"
        }

        if (newName > 0) {
            // With suffix 2, "song.mp3" becomes "song - 2.mp3".
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + " - " + newName + ".mp3"
        }

        val fullFilePath = fileGeAbsolutePath(fileName)

        // Recurses with the next suffix until a free name is found. The check uses the same
        // external-storage/app-name folder that the request writes to below.
        if ( File( fullFilePath ).exists() ) {
            // If "song.mp3" and "song - 1.mp3" exist, the calls go 0, 1, 2 and the file is saved
            // as "song - 2.mp3".
            download(url, newName + 1, index)


        } else {

            if (newName > 0) {
                // Tells the user that the file is saved under a new name because the original name
                // was taken.
                showToast( getString(R.string.download_file_found_with_same_name) + fileName)
            }

            // Marked before the enqueue, so a second request for the same URL is refused by
            // downloader().
            downloadingQueue.set(url, true)

            val request = DownloadManager.Request(Uri.parse(url))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
            request.setDescription(getString(R.string.file_downloading))
            request.setTitle(fileName)

            request.allowScanningByMediaScanner()
            // This later setNotificationVisibility call replaces the earlier one, so the
            // notification shows while the download runs and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The destination is the exact path checked above, so the file is created under the
            // chosen name.
            request.setDestinationUri(Uri.fromFile(File(fullFilePath)))


            // The completion receiver is registered before the enqueue, so the completion
            // broadcast cannot arrive before a receiver exists.
            this@MainActivity.registerReceiver(
                onDownloadComplete,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
            manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue returns the id that the maps, the progress thread and cancelDownload all
            // use.
            val downloadId = manager.enqueue(request)

            /**
             * Save the Download Status and Download POS
             */

            downloadingProgressQueue.set(downloadId, index)
            // Each download gets its own ProgressCounterThread, which is given this id and the
            // manager.
            DownloadProgressCounter(downloadId, manager)
        }

    }

    /**
     * One receiver instance, built with this activity, serves every download.
     */
    internal val onDownloadComplete: BroadcastReceiver = DownloadCompleteReceiver(this)



    fun DownloadProgressCounter(downloadId: Long, manager: DownloadManager) {

        // Created with this activity, the download id and the manager.
        val progressCounterThread = ProgressCounterThread(this, downloadId, manager)
        progressCounterThread.start()

    }

    /**
     * Writes progress or status text into the result row of a download. Returns true when it found
     * a row position for the download, even if updating the view then threw, and false otherwise.
     */
    fun setDownloadProgress( downloadId : Long, bytesDownloadedSoFar : Int, totalBytes: Int, msg: String ) : Boolean {

        // No row is touched while the local list is shown or after a new search has cleared the
        // flag.
        if(downloadingSongIndexFound && isSearching) {
            val downloadingItemId = downloadingProgressQueue.get(downloadId);

            if(downloadingItemId != null && downloadingItemId > -1) {

                // Item ids are turned into the current adapter position, so the lookup does not
                // depend on the row having kept its old position.
                val downloadingIndex = searchOnlineAdapter.getItemPosById(downloadingItemId)

                if (downloadingIndex > -1) {
                    try {
                        /**
                         * Updating the status of Downloading File and Progress
                         */

                        val viewHolder =
                                findViewById<RecyclerView>(R.id.searchResults)!!.findViewHolderForAdapterPosition(downloadingIndex);
                        // A row that is not bound on screen gives a null view holder, so this
                        // throws and the catch below skips the update.
                        val resutsView = viewHolder!!.itemView
                        if (msg.length > 0) {
                            // On completion the download button comes back with the message as its
                            // label, and the in-progress button is hidden.
                            if (msg == getString(R.string.download_completed)) {
                                resutsView
                                        .findViewById<Button>(R.id.download_song).setVisibility(View.VISIBLE);
                                resutsView
                                        .findViewById<Button>(R.id.downloading_song).setVisibility(View.GONE);
                                resutsView
                                        .findViewById<Button>(R.id.download_song).setText(msg);

                                // The item id is reset to 0, so getDownloadIdByItemId no longer
                                // finds this download under its old row.
                                downloadingProgressQueue.set(downloadId, 0);
                            } else {

                                // Any other non-empty message is shown unchanged on the
                                // in-progress button.
                                resutsView
                                        .findViewById<Button>(R.id.downloading_song).setText(msg);
                            }
                        } else {

                            // An empty message means a progress tick, for example "1.5 MB / 3 MB".
                            resutsView
                                    .findViewById<Button>(R.id.downloading_song).setText(
                                    getFileSize(bytesDownloadedSoFar.toLong()) + " / " + getFileSize(totalBytes.toLong())
                            );
                        }
                    } catch (e: NullPointerException) {

                        println("======= NullPointerException | setDownloadProgress")
                        println(e)
                    }
                    return true;
                }
            }

        }
        return false
    }





    private var mFirebaseRemoteConfig: FirebaseRemoteConfig? = null

     /**
      * Sets up Remote Config, fetches it, and on success activates the values and runs
      * checkForUpdate.
      */
     private fun remoteConfigFetch() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

// Create a Remote Config Setting with developer mode disabled.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build()
        mFirebaseRemoteConfig!!.setConfigSettings(configSettings)

// Set default Remote Config parameter values. An app uses the in-app default values, and
// when you need to adjust those defaults, you can set default values in the Firebase
// console. The values that you set in the console are automatically downloaded to the
// device and take precedence over in-app defaults.
        mFirebaseRemoteConfig!!.setDefaults(R.xml.remote_config_defaults)

// Fetch remote config.
        val cacheExpiration: Long
        // Developer mode is disabled by the settings built above, so this takes the 3600-second
        // branch, and fetched values may be up to an hour old.
        if (mFirebaseRemoteConfig!!.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
            // retrieve values from the service.
            cacheExpiration = 0
        } else {
            cacheExpiration = 3600
        }


        // A listener tied to the activity is removed by the Tasks API when the activity stops.
        mFirebaseRemoteConfig!!.fetch(cacheExpiration)
                .addOnCompleteListener(this, object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        if (task.isSuccessful()) {
                            // Once the config is successfully fetched it must be activated before newly fetched
                            // values are returned.
                            mFirebaseRemoteConfig!!.activateFetched()

                            // Runs only after a successful fetch and activation; on failure no
                            // update check happens.
                            checkForUpdate()
                        }

                    }
                })
    }


    private fun checkForUpdate() {
        // Both values are read as strings; an unset key gives the defaults from
        // remote_config_defaults.
        val versionCode = mFirebaseRemoteConfig!!.getString(APP_NEW_VERSION_KEY)
        val whatsNewHtml = mFirebaseRemoteConfig!!.getString(APP_WHATS_NEW_KEY)

        //Time to Alert user about new Updates
        try {
            // "3" gives 3 > 0 and 1 < 3, so the dialog shows; "1" does not. Non-numeric text makes
            // toInt throw, the catch prints it, and no dialog appears.
            if (versionCode!!.toInt() > 0 &&
                    APP_CURRENT_VERSION < versionCode.toInt()) {
                val builder = android.app.AlertDialog.Builder(context)
                // The message is the available-version text, the version number, the separator and
                // the what's-new text, in that order.
                builder.setMessage(getString(R.string.app_new_version_avail) + versionCode + getString(
                        R.string.app_whats_new_sep
                ) + whatsNewHtml)
                        .setCancelable(true)
                        .setPositiveButton(
                                getString(R.string.app_new_version_btn_yes),
                                object : DialogInterface.OnClickListener {
                                    // Opens this package's store page and closes the activity.
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        val playStoreInt = Intent(Intent.ACTION_VIEW)
                                        val pName = getApplicationContext().getPackageName()
                                        playStoreInt.setData(Uri.parse("market://details?id=$pName"))
                                        playStoreInt.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                        startActivity(playStoreInt)
                                        finish()
                                    }
                                })
                        .setNegativeButton(
                                getString(R.string.app_new_version_btn_no),
                                CancelClickListener()
                        )

                builder.create().show()
            }
        } catch (e: Exception) {
            println(e)
        }
    }


    //**** Class ProcessSearchQuery ******
    inner class ProcessSearchQuery( var searchURL : String) : AsyncTask<Void, Void, String>() {
        // The list of the query that started this task, and the rows found for it.
        private val resultsList = searchResultsList
        /**
         * Filled on the background thread and handed to the result list only in onPostExecute.
         */
        private val foundList = ArrayList<Model_Details>()

        /**
         * Both query tasks collect their rows in foundList; onPostExecute adds them, on the main
         * thread, to the list of their own query and tells the adapter to refresh.
         */
        override fun doInBackground(vararg voids: Void): String {

            /**
             *Search and display the result on the results page
             */
            if(isNetworkAvailable()) {
                // Any exception ends the parsing for this page; rows collected before the failure
                // are still added in onPostExecute.
                try {
                    // Counts every a.touch anchor, including those that do not become rows, so it
                    // can be used to find neighbouring entries.
                    var counter = 0;

                    /** Search Result From mr-jatt */
                    if (searchURL.startsWith("https://www.google")) {

                        // Fetches with a 30000 ms timeout, no proxy, and a fixed user agent
                        // string.
                        val document = Jsoup.connect(searchURL)
                                .userAgent("Mozilla/5.0")
                                .proxy(Proxy.NO_PROXY)
                                .timeout(30000)
                                .execute().parse()


                        // Takes anchors that are direct children of h3 elements with class r.
                        val linkList = document.select("h3.r > a")


                        for (link in linkList) {

                            var linkHref = link.attr("href")
                            // Keeps the characters from index 7 up to the first '&'. An href with
                            // no '&' makes indexOf return -1, substring throws, and the outer
                            // catch ends this page.
                            linkHref = linkHref.substring(7, linkHref.indexOf("&"))
                            val linkText = link.text()



                            /*
                     * Adding record in the results list
                     */
                            if(linkHref.substring(0, 8) == "https://") {
                                foundList.add(
                                        Model_Details(
                                                linkText,
                                                "Click to open",
                                                linkHref,
                                                SUID.id().toInt()
                                        )
                                )
                            }
                        }


                    }

                    /** Search Result From http://songs-lover.com/ **/
                    if (searchURL.startsWith("http://songs-lover")) {
                        /*
                 * Getting http://songs-lover.com/ download link list
                 */
                        val document = Jsoup.connect(searchURL)
                                .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
                                .proxy(Proxy.NO_PROXY)
                                .timeout(30000)
                                .execute().parse()

                        // Every a.touch anchor is visited, but only download.php links become
                        // rows; the rest are read as detail lines.
                        val linkList = document.select("a.touch")
                        for (link in linkList) {
                            // Incremented before use, so inside the loop counter equals index + 1.
                            // A link at index 3 gives counter 4 and reads the artist line from
                            // index 5.
                            counter++
                            val hrefPart = link.attr("href")
                            var linkHref = "http://songs-lover.com/music/$hrefPart"
                            val linkText = link.text()
                            var songDetails = ""
                            // Only download.php links become rows; other anchors only advance the
                            // counter.
                            if (hrefPart.startsWith("download.php")) {
                                // The artist line sits two entries after the download link
                                if (linkList.size > counter + 1) {
                                    songDetails = linkList.get(counter + 1).text()
                                    // Drops the "Artist : " label, leaving just the name.
                                    songDetails =
                                            songDetails.trim().replace("Artist : ", "")
                                    if (songDetails.length > 0) {
                                        // A non-empty artist is joined to the title with " - "; an
                                        // empty one adds nothing.
                                        songDetails = " - $songDetails"
                                    }
                                }

                                // The row title is the link text plus any artist part, and the row
                                // links to the full download URL.
                                foundList.add(
                                        Model_Details(
                                                "$linkText$songDetails",
                                                "Click to open",
                                                linkHref,
                                                SUID.id().toInt()
                                        )
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    println(e)
                }
            } else {
                // Without a network the task collects nothing, so onPostExecute adds no rows.
                showToast(context.getString( R.string.connect_to_internet))
            }


            // The returned string is not read by onPostExecute.
            return ""
        }


        /**
         * Runs on the main thread before doInBackground and shows the search spinner.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            /**
             * Make visible the searching progress bar
             */
            findViewById<ProgressBar>(R.id.searchingProgress).setVisibility(View.VISIBLE);
        }

        /**
         * Runs on the main thread after doInBackground finishes, so the list and the adapter are
         * changed only on that thread.
         */
        override fun onPostExecute(result: String?) {
            /**
             * Hide the searching progress bar
             */
            findViewById<ProgressBar>(R.id.searchingProgress).setVisibility(View.GONE);
            // Adds the rows to the list captured when this task was created. If a newer query has
            // replaced searchResultsList in the meantime, the new list does not receive them.
            resultsList.addAll(foundList)
            // Notifies whichever adapter is current when the task finishes.
            searchOnlineAdapter.notifyDataSetChanged()

            findViewById<TextView>(R.id.searchHint).setVisibility(View.GONE)
        }



    }
}
