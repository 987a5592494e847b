/*
 * Plays a single video, a series playlist or a music playlist in ExoPlayer, choosing the mode from
 * the launching intent's extras. onCreate reads and resolves the URLs, then initializePlayer
 * queues one media item per non-empty entry through addPlayableItem, which records each item's
 * candidate URLs and the mapping from ExoPlayer's media index back to the playlist index. A player
 * listener updates the title, poster and history key on every item transition. On retryable errors
 * it swaps in the item's next candidate URL, resuming at the position sampled by a half-second
 * ticker. Progress goes to local history, and to the server when a user token exists, before
 * next/previous seeks and in onStop, while dispatchKeyEvent routes D-pad and remote keys so the
 * controller keeps focus and play/pause always responds.
 */
package com.example.hamdeltv

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var progressBar: ProgressBar
    /**
     * Looked up with findViewById and only ever used through safe calls, so a layout without one
     * of these views just leaves that feature inert.
     */
    private var txtTitle: TextView? = null
    private var imgPoster: ImageView? = null
    private var txtStatus: TextView? = null
    private var btnQuality: ImageButton? = null
    private var btnSubtitle: ImageButton? = null
    private var btnAudio: ImageButton? = null
    /**
     * Null until initializePlayer builds it and again after releasePlayer; initializePlayer
     * returns early while it is non-null, so only one player exists at a time.
     */
    private var exoPlayer: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null

    /**
     * Assigned once in bindControlButtons; updatePlayPauseButtons and the focus helpers compare
     * currentFocus against these references.
     */
    private var btnPlay: View? = null
    private var btnPause: View? = null
    private var btnNext: View? = null
    private var btnPrev: View? = null
    /**
     * Guards bindControlButtons so click listeners are set only once.
     */
    private var controlsBound = false

    /**
     * Replaced by updateCurrentKey whenever the playlist supplies a nonzero id for the current
     * entry; 0 means no id is known.
     */
    private var videoId: Int = 0
    private var seriesId = 0
    
    /**
     * Resolved in onCreate; blank entries stay in place unresolved, so indices keep lining up with
     * playlistIds, playlistTitles and the music lists.
     */
    private var playlistUrls: ArrayList<String>? = null
    private var playlistIds: ArrayList<Int>? = null
    private var playlistTitles: ArrayList<String>? = null
    private var musicPosters: ArrayList<String>? = null
    private var musicTitles: ArrayList<String>? = null 
    /**
     * True only for a non-music launch with a non-empty playlist; a plain single video leaves it
     * false.
     */
    private var isSeries = false
    private var isMusic = false
    /**
     * HistoryManager key for the current item; while it is empty saveProgress writes nothing.
     */
    private var currentHistoryKey: String = ""
    /**
     * Set at the first STATE_READY, so an item that never played cannot overwrite saved history
     * with a near-zero position.
     */
    private var hasStartedPlaying = false

    // Last position reported by the ticker below, and the media item it was read from. Used as
    // the resume point when that item fails and is retried with its next candidate URL.
    private var lastKnownPosition: Long = 0L
    /**
     * -1 never equals a real media index, so a retry before any sample starts the item from 0.
     */
    private var lastKnownIndex: Int = -1

    // Multi-candidate fallback: each media item keeps the URLs to try in order —
    // the main URL first, then its alternatives — so a failing stream can hand
    // over to the next candidate instead of failing outright.
    private val itemCandidates = HashMap<Int, List<String>>()
    /**
     * Per media index, the position in that item's candidate list of the URL currently loaded;
     * starts at 0 and only moves forward.
     */
    private val candidateCursor = HashMap<Int, Int>()

    // ExoPlayer media-item index → index in the playlist.
    // Empty playlist entries are skipped at build time, so the two spaces
    // are not 1:1 anymore.
    private val mediaToPlaylist = ArrayList<Int>()

    /**
     * Runs on the main thread through playerView's handler and reposts itself every
     * POSITION_TICK_MS while a player exists; once exoPlayer is null the let block is skipped and
     * the loop ends. Sampling only in STATE_READY keeps a buffering or failed state from
     * overwriting the last good position.
     */
    private val positionTicker = object : Runnable {
        override fun run() {
            exoPlayer?.let { player ->
                if (player.playbackState == Player.STATE_READY) {
                    lastKnownPosition = player.currentPosition
                    lastKnownIndex = player.currentMediaItemIndex
                }
                playerView.postDelayed(this, POSITION_TICK_MS)
            }
        }
    }

    companion object {
        private const val TAG = "PlayerActivity"
        /**
         * Used for ExoPlayer's seek-back and seek-forward increments.
         */
        private const val SEEK_STEP_MS = 10_000L
        private const val POSITION_TICK_MS = 500L
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        
        // Hide the ActionBar for a full-screen experience
        supportActionBar?.hide()

        playerView = findViewById(R.id.playerView)
        progressBar = findViewById(R.id.progressBar)
        
        txtTitle = playerView.findViewById(R.id.txtPlayerTitle)
        imgPoster = playerView.findViewById(R.id.imgPlayerPoster)
        txtStatus = findViewById(R.id.txtPlayerStatus)
        btnQuality = playerView.findViewById(R.id.btnQuality)
        btnSubtitle = playerView.findViewById(R.id.btnSubtitle)
        btnAudio = playerView.findViewById(R.id.btnAudio)
        
        // A blank URL is treated as absent, so the playlist branches in initializePlayer are
        // chosen instead of the single-video path.
        val videoUrl = intent.getStringExtra("VIDEO_URL")?.takeIf { it.isNotBlank() }?.let {
            AppConfig.resolvePlayUrl(it)
        }
        videoId = intent.getIntExtra("VIDEO_ID", 0)
        seriesId = intent.getIntExtra("EXTRA_SERIES_ID", 0)
        isMusic = intent.getBooleanExtra("IS_MUSIC", false)
        
        if (isMusic) {
            playlistUrls = intent.getStringArrayListExtra("MUSIC_PLAYLIST_URLS")
            musicTitles = intent.getStringArrayListExtra("MUSIC_PLAYLIST_TITLES")
            musicPosters = intent.getStringArrayListExtra("MUSIC_PLAYLIST_POSTERS")
        } else {
            playlistUrls = intent.getStringArrayListExtra("VIDEO_PLAYLIST")
            playlistIds = intent.getIntegerArrayListExtra("VIDEO_IDS")
            playlistTitles = intent.getStringArrayListExtra("VIDEO_TITLES")
        }
        // Only non-blank entries are resolved; the others are kept in place so their index still
        // matches the parallel title and id lists.
        playlistUrls = playlistUrls?.mapTo(ArrayList()) { if (it.isNotBlank()) AppConfig.resolvePlayUrl(it) else it }

        // START_INDEX wins, then VIDEO_INDEX, then 0.
        val startIndex = intent.getIntExtra("START_INDEX", intent.getIntExtra("VIDEO_INDEX", 0))
        
        val fallbackTitle = intent.getStringExtra("EXTRA_TITLE") ?: ""
        val fallbackPosterUrl = intent.getStringExtra("EXTRA_POSTER")
        
        isSeries = !playlistUrls.isNullOrEmpty() && !isMusic

        // Order matters: setupPlayerVisuals reads the playlist chosen above, and initializePlayer
        // may finish() the activity when nothing is playable.
        setupPlayerVisuals()
        initializePlayer(videoUrl, startIndex, fallbackTitle, fallbackPosterUrl)
        bindControlButtons()

        btnQuality?.setOnClickListener { showQualityDialog() }
        btnSubtitle?.setOnClickListener { showSubtitleDialog() }
        btnAudio?.setOnClickListener { showAudioDialog() }

        // Whenever the controls become visible, make sure focus lands on a button.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if (visibility == View.VISIBLE) focusFirstControl()
        })
    }

    private fun setupPlayerVisuals() {
        val btnNextEp = playerView.findViewById<View?>(R.id.btnNextEpisode)
        val btnPrevEp = playerView.findViewById<View?>(R.id.btnPrevEpisode)

        // Counts every entry, blank ones included: a one-entry list hides both episode buttons,
        // while two entries show them.
        val hasPlaylist = (playlistUrls?.size ?: 0) > 1
        btnNextEp?.visibility = if (hasPlaylist) View.VISIBLE else View.GONE
        btnPrevEp?.visibility = if (hasPlaylist) View.VISIBLE else View.GONE

        if (isMusic) {
            // Use a timeout for music player controller so it hides automatically
            playerView.setControllerShowTimeoutMs(5000)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initializePlayer(singleUrl: String?, startIndex: Int, fallbackTitle: String, fallbackPosterUrl: String?) {
        // Makes the call idempotent.
        if (exoPlayer != null) return

        val renderersFactory = DefaultRenderersFactory(this)
        // Lets the player try another decoder if the first one fails to initialise.
        renderersFactory.setEnableDecoderFallback(true)
        // Extension renderers are used when present, alongside the built-in ones.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        
        trackSelector = DefaultTrackSelector(this)

        // The same DefaultTrackSelector is kept in the field and handed to the player.
        exoPlayer = ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector!!)
            // Configure jump buttons to 10 seconds
            .setSeekBackIncrementMs(SEEK_STEP_MS)
            .setSeekForwardIncrementMs(SEEK_STEP_MS)
            .build()
        
        playerView.player = exoPlayer
        playerView.keepScreenOn = true 

        // Precedence is the single URL, then the playlist entry at startIndex, then an empty
        // string.
        val urlToPlay = singleUrl ?: playlistUrls?.getOrNull(startIndex) ?: ""
        updateSettingsButtonsVisibility(urlToPlay)

        val urls = playlistUrls
        if (isMusic && !urls.isNullOrEmpty()) {
            // Every entry is offered; addPlayableItem drops empty ones, and a missing title falls
            // back to a numbered label.
            for (i in urls.indices) {
                val title = musicTitles?.getOrNull(i) ?: "آهنگ ${i+1}"
                val poster = musicPosters?.getOrNull(i) ?: fallbackPosterUrl
                addPlayableItem(i, urls[i], title, poster)
            }
            // Translates the playlist start index to ExoPlayer's media index, because skipped
            // entries shift the two apart.
            exoPlayer?.seekTo(mediaIndexFor(startIndex), 0L)
            
            val initialTitle = musicTitles?.getOrNull(startIndex) ?: fallbackTitle
            updatePlayerUI(initialTitle, fallbackPosterUrl)
        } else if (isSeries && !urls.isNullOrEmpty()) {
            // Empty entries are skipped, and mediaToPlaylist keeps the indices
            // aligned with playlistUrls so resume/history/episode titles point
            // at the right episode.
            for (i in urls.indices) {
                val url = urls[i]
                if (url.isNotEmpty()) addPlayableItem(i, url, null, fallbackPosterUrl)
            }
            // Every entry was empty: the activity closes before prepare, so neither the ticker nor
            // the listener is set up.
            if (mediaToPlaylist.isEmpty()) {
                Toast.makeText(this, "لینک موجود نیست", Toast.LENGTH_LONG).show()
                finish()
                return
            }
            exoPlayer?.seekTo(mediaIndexFor(startIndex), 0L)
            // The history key depends on the episode index, so it must be set before the saved
            // position is looked up.
            updateCurrentKey(startIndex)
            val historyManager = HistoryManager(this)
            val savedPosition = historyManager.getSavedPosition(currentHistoryKey)
            // A saved position above 0 replaces the earlier seek to the start of the same item.
            if (savedPosition > 0) exoPlayer?.seekTo(mediaIndexFor(startIndex), savedPosition)
            
            val currentEpTitle = playlistTitles?.getOrNull(startIndex) ?: "قسمت ${startIndex + 1}"
            updatePlayerUI(currentEpTitle, fallbackPosterUrl)
        } else {
            if (singleUrl.isNullOrEmpty()) {
                Toast.makeText(this, "لینک موجود نیست", Toast.LENGTH_LONG).show()
                finish()
                return
            }
            addPlayableItem(0, singleUrl, fallbackTitle, fallbackPosterUrl)
            updateCurrentKey(0)
            val historyManager = HistoryManager(this)
            val savedPosition = historyManager.getSavedPosition(currentHistoryKey)
            // A single item sits at media index 0, so seeking within the current item is enough.
            if (savedPosition > 0) exoPlayer?.seekTo(savedPosition)

            updatePlayerUI(fallbackTitle, fallbackPosterUrl)
        }

        // Prepared only after every item is queued and the resume seek is set, so loading starts
        // at the right place.
        exoPlayer?.prepare()
        exoPlayer?.playWhenReady = true

        playerView.post(positionTicker)

        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Keep the spinner only while real buffering is happening.
                progressBar.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                // The status text appears while buffering and is hidden only on STATE_READY or a
                // successful retry.
                if (state == Player.STATE_BUFFERING) {
                    txtStatus?.visibility = View.VISIBLE
                    txtStatus?.text = "در حال بارگذاری…"
                }
                if (state == Player.STATE_READY) {
                    txtStatus?.visibility = View.GONE
                    updatePlayPauseButtons()
                    // Marks playback as started, which enables saveProgress.
                    hasStartedPlaying = true
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updatePlayPauseButtons()
            }
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Media indices are mapped back through playlistIndexOf; with playlist ["a", "",
                // "c"], mediaToPlaylist is [0, 2], so media index 1 gives playlist index 2.
                val mediaIndex = exoPlayer?.currentMediaItemIndex ?: return
                val playlistIndex = playlistIndexOf(mediaIndex)
                val newUrl = playlistUrls?.getOrNull(playlistIndex)
                updateSettingsButtonsVisibility(newUrl ?: "")

                if (isMusic) {
                    val newTitle = musicTitles?.getOrNull(playlistIndex) ?: ""
                    updatePlayerUI(newTitle, musicPosters?.getOrNull(playlistIndex))
                } else if (isSeries) {
                    // Moves the history key to the new episode; the next/previous buttons save the
                    // old episode before seeking, so its progress is stored under its own key.
                    updateCurrentKey(playlistIndex)
                    txtTitle?.text = playlistTitles?.getOrNull(playlistIndex) ?: "قسمت ${playlistIndex + 1}"
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "playback error ${error.errorCodeName}: ${error.message} (item ${exoPlayer?.currentMediaItemIndex ?: -1})", error)
                // A started retry swallows the error; only when no candidate is left does the
                // message below reach the user.
                if (retryWithNextCandidate(error)) return
                progressBar.visibility = View.GONE
                txtStatus?.visibility = View.VISIBLE
                txtStatus?.text = "پخش این لینک ممکن نشد\n(${error.errorCodeName})\nبرای بازگشت دکمهٔ برگشت را بزنید."
                Toast.makeText(this@PlayerActivity, "پخش این لینک ممکن نشد (${error.errorCodeName})", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Appends one ExoPlayer item with the primary URL plus its AppConfig alternatives, skipping
     * duplicates, as candidates. mediaIndex is taken from mediaToPlaylist.size before the append,
     * which equals the index ExoPlayer gives the new item only as long as every item is added
     * through here in order. For example, playlist ["a", "", "c"] yields media 0 → playlist 0 and
     * media 1 → playlist 2. Only the first candidate is loaded now; the rest wait for
     * retryWithNextCandidate.
     */
    private fun addPlayableItem(playlistIndex: Int, url: String, title: String?, poster: String?) {
        val player = exoPlayer ?: return
        if (url.isEmpty()) return
        val candidates = ArrayList<String>()
        candidates.add(url)
        for (alt in AppConfig.playAlternatives(url)) {
            if (!candidates.contains(alt)) candidates.add(alt)
        }
        val mediaIndex = mediaToPlaylist.size
        mediaToPlaylist.add(playlistIndex)
        itemCandidates[mediaIndex] = candidates
        candidateCursor[mediaIndex] = 0
        player.addMediaItem(createMediaItem(candidates.first(), title, poster))
    }

    // Position of a playlist entry in ExoPlayer's media list. Skipped (empty)
    // entries are simply absent from the list, so an exact hit may not exist.
    private fun mediaIndexFor(playlistIndex: Int): Int {
        // Tries an exact hit first, then the first later entry. With mediaToPlaylist [0, 2],
        // playlist index 1 has no exact hit and maps to media 1, which holds entry 2. An index
        // past the end falls back to media 0.
        val exact = mediaToPlaylist.indexOf(playlistIndex)
        if (exact >= 0) return exact
        val next = mediaToPlaylist.indexOfFirst { it >= playlistIndex }
        return if (next >= 0) next else 0
    }

    private fun playlistIndexOf(mediaIndex: Int): Int {
        // An index outside the mapping is returned unchanged.
        return if (mediaIndex in mediaToPlaylist.indices) mediaToPlaylist[mediaIndex] else mediaIndex
    }

    private fun updateSettingsButtonsVisibility(url: String) {
        // Subtitle/audio menus are always shown.
        btnSubtitle?.visibility = View.VISIBLE
        btnAudio?.visibility = View.VISIBLE
    }

    @SuppressLint("SetTextI18n")
    private fun updatePlayerUI(title: String, posterUrl: String?) {
        txtTitle?.text = title
        // The title is set even when the layout has no poster view.
        val poster = imgPoster ?: return
        
        if (!posterUrl.isNullOrEmpty()) {
            // Absolute http/https URLs are used as they are; anything else is resolved through
            // AppConfig.resolveMediaUrl, and an empty result loads nothing.
            val finalUrl = if (posterUrl.startsWith("http://") || posterUrl.startsWith("https://")) {
                posterUrl
            } else {
                AppConfig.resolveMediaUrl(posterUrl)
            }
            if (finalUrl.isNotEmpty()) {
                PosterLoader.load(poster, finalUrl, R.drawable.placeholder_movie)
            }
        }
    }

    // HLS playlists get an explicit MIME type; other URLs are left to detection.
    private fun createMediaItem(url: String, title: String?, poster: String?): MediaItem {
        // Title and artwork are stored only when non-empty; retryWithNextCandidate reads them back
        // to rebuild the item.
        val metadata = MediaMetadata.Builder().apply {
            if (!title.isNullOrEmpty()) setTitle(title)
            if (!poster.isNullOrEmpty()) setArtworkUri(Uri.parse(poster))
        }.build()

        val mimeType = if (AppConfig.isHlsPlaylist(url)) MimeTypes.APPLICATION_M3U8 else null

        return MediaItem.Builder()
            .setUri(url)
            .setMimeType(mimeType)
            .setMediaMetadata(metadata)
            .build()
    }

    private fun bindControlButtons() {
        if (controlsBound) return
        controlsBound = true

        // exo_play and exo_pause are PlayerView's standard control ids. Setting listeners here
        // replaces their default handling, so each click also refreshes the play/pause visibility
        // at once.
        btnPlay = playerView.findViewById(R.id.exo_play)
        btnPause = playerView.findViewById(R.id.exo_pause)
        btnNext = playerView.findViewById(R.id.btnNextEpisode)
        btnPrev = playerView.findViewById(R.id.btnPrevEpisode)

        btnPlay?.setOnClickListener {
            exoPlayer?.play()
            updatePlayPauseButtons()
        }
        btnPause?.setOnClickListener {
            exoPlayer?.pause()
            updatePlayPauseButtons()
        }
        btnNext?.setOnClickListener {
            // Saved before the seek, while videoId and currentHistoryKey still point at the
            // episode being left.
            saveProgress()
            if (exoPlayer?.hasNextMediaItem() == true) exoPlayer?.seekToNextMediaItem()
        }
        btnPrev?.setOnClickListener {
            saveProgress()
            if (exoPlayer?.hasPreviousMediaItem() == true) exoPlayer?.seekToPreviousMediaItem()
        }
    }

    // Hands a failing item over to its next candidate URL and resumes near the
    // last known position. Returns true when a retry was started; only the last
    // candidate's failure finally surfaces to the user.
    private fun retryWithNextCandidate(error: PlaybackException): Boolean {
        // Only IO and parsing errors qualify. With candidates [A, B, C] and the cursor at 0, the
        // first failure loads B and the second loads C; the third computes cursor 3 ≥ 3 and
        // returns false so the error shows. The cursor is never reset, so a later failure of the
        // same item continues from the candidate in use.
        if (!isRetryable(error)) return false
        val player = exoPlayer ?: return false
        val mediaIndex = player.currentMediaItemIndex
        val candidates = itemCandidates[mediaIndex] ?: return false
        val nextCursor = (candidateCursor[mediaIndex] ?: 0) + 1
        if (nextCursor >= candidates.size) return false

        candidateCursor[mediaIndex] = nextCursor
        // lastKnownPosition is only sampled in STATE_READY, so the retry resumes at most one tick
        // (500 ms) before the last playable point. An item that never got there starts from 0.
        val position = if (lastKnownIndex == mediaIndex) lastKnownPosition else 0L
        // Title and artwork are carried over from the failing item so the rebuilt one shows the
        // same metadata.
        val previous = player.currentMediaItem
        val title = previous?.mediaMetadata?.title?.toString()
        val poster = previous?.mediaMetadata?.artworkUri?.toString()
        Log.w(TAG, "retry item $mediaIndex with ${candidates[nextCursor]}")

        // Replacing at the same index keeps mediaToPlaylist, itemCandidates and candidateCursor
        // valid, since all are keyed by media index.
        player.replaceMediaItem(mediaIndex, createMediaItem(candidates[nextCursor], title, poster))
        player.seekTo(mediaIndex, position)
        // The error leaves the player idle, so it must be prepared again before it can play.
        player.prepare()
        player.playWhenReady = true
        txtStatus?.visibility = View.GONE
        // The spinner returns at once; the state listener hides it again when the new candidate is
        // ready or buffering ends.
        progressBar.visibility = View.VISIBLE
        return true
    }

    /**
     * Network, HTTP and container or manifest parsing failures may succeed from another URL; every
     * other error code returns false and surfaces directly.
     */
    private fun isRetryable(error: PlaybackException): Boolean {
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> true
            else -> false
        }
    }

    private fun showAudioDialog() {
        val player = exoPlayer ?: return
        // No disable option, so some audio track always stays selected.
        val dialog = TrackSelectionDialogBuilder(this, "انتخاب صدا (دوبله/اصلی)", player, C.TRACK_TYPE_AUDIO)
            .setAllowAdaptiveSelections(false)
            .setShowDisableOption(false)
            .build()
        dialog.show()
    }

    private fun showSubtitleDialog() {
        val player = exoPlayer ?: return
        // Subtitles can be switched off through the disable option.
        val dialog = TrackSelectionDialogBuilder(this, "انتخاب زیرنویس", player, C.TRACK_TYPE_TEXT)
            .setAllowAdaptiveSelections(false)
            .setShowDisableOption(true)
            .build()
        dialog.show()
    }

    private fun showQualityDialog() {
        val player = exoPlayer ?: return
        // Adaptive selection is allowed, so several video tracks can be picked at once.
        val dialog = TrackSelectionDialogBuilder(this, "کیفیت پخش", player, C.TRACK_TYPE_VIDEO)
            .setAllowAdaptiveSelections(true)
            .setShowDisableOption(false)
            .build()
        dialog.show()
    }

    /**
     * Focus is moved to the partner button before the focused one turns GONE, so D-pad focus is
     * not lost from the controller.
     */
    private fun updatePlayPauseButtons() {
        val focused = currentFocus
        if (exoPlayer?.isPlaying == true) {
            if (focused === btnPlay) btnPause?.requestFocus()
            btnPlay?.visibility = View.GONE
            btnPause?.visibility = View.VISIBLE
        } else {
            if (focused === btnPause) btnPlay?.requestFocus()
            btnPlay?.visibility = View.VISIBLE
            btnPause?.visibility = View.GONE
        }
    }

    private fun focusFirstControl() {
        // Leaves focus alone if any controller control already holds it; otherwise pause is
        // preferred while playing, else play.
        if (isControllerControlFocused()) return
        val preferred: View? = if (exoPlayer?.isPlaying == true) btnPause else null
        (preferred ?: btnPlay)?.requestFocus()
    }

    /**
     * Walks up the parent chain from the focused view; playerView itself does not count, only
     * views inside it.
     */
    private fun isControllerControlFocused(): Boolean {
        val focused = currentFocus ?: return false
        if (focused === playerView) return false
        var parent = focused.parent
        while (parent is View) {
            if (parent === playerView) return true
            parent = parent.parent
        }
        return false
    }

    private fun togglePlayPause() {
        if (exoPlayer?.isPlaying == true) exoPlayer?.pause() else exoPlayer?.play()
        updatePlayPauseButtons()
    }

    /**
     * Music keeps no history. A nonzero id from playlistIds becomes both videoId and the key;
     * otherwise the key is the entry's URL, or videoId as text if the index is out of range. For
     * example, with ids [0, 42], index 1 gives key "42" and index 0 gives the first URL.
     */
    private fun updateCurrentKey(index: Int) {
        if (isMusic) return
        val realId = playlistIds?.getOrNull(index) ?: 0
        if (realId != 0) {
            videoId = realId
            currentHistoryKey = videoId.toString()
        } else {
            currentHistoryKey = playlistUrls?.getOrNull(index) ?: videoId.toString()
        }
    }

    /**
     * Writes only after playback has started, with a non-empty key, more than 5 seconds played and
     * a known positive duration. Each save adds an entry under the episode key and, for series, a
     * second one under the series id.
     */
    private fun saveProgress() {
        if (isMusic) return
        exoPlayer?.let { player ->
            if (hasStartedPlaying && currentHistoryKey.isNotEmpty()) {
                val position = player.currentPosition
                val duration = player.duration
                if (position > 5000 && duration > 0) {
                    val token = ApiClient.userToken
                    val historyManager = HistoryManager(this@PlayerActivity)
                    val apiService = ApiClient.getService(this@PlayerActivity)
                    
                    val realId = videoId
                    // When no item id is known the series id is recorded instead.
                    historyManager.addToHistory(currentHistoryKey, position, duration, if (realId == 0) seriesId else realId)

                    if (isSeries && seriesId != 0) {
                        historyManager.addToHistory(seriesId.toString(), position, duration, seriesId)
                    }

                    if (!token.isNullOrEmpty()) {
                        // Read here on the main thread, before a next/previous seek moves videoId
                        // and currentHistoryKey on to another episode.
                        val contentId = if (realId != 0) realId else seriesId
                        // Sends the episode key only for series whose key is longer than ten
                        // characters; otherwise the request carries null.
                        val epKey = if (isSeries && currentHistoryKey.length > 10) currentHistoryKey else null
                        // The request runs on the IO dispatcher so the main thread never waits on
                        // the network.
                        GlobalScope.launch(Dispatchers.IO) {
                            try {
                                val request = AddHistoryRequest(
                                    mediaId = contentId,
                                    progress = position,
                                    duration = duration,
                                    uniqueKey = epKey
                                )
                                apiService.addToHistory("Bearer $token", request)
                            } catch (e: Exception) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Order of handling: back, then PlayerView's own handling, then select/enter keys, then the
     * media play/pause key, then the default.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode

        if (code == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            // First back press hides visible controls instead of exiting the activity.
            if (playerView.isControllerFullyVisible) {
                playerView.hideController()
                return true
            }
            return super.dispatchKeyEvent(event)
        }

        // Let the controller own arrow-key focus navigation whenever it is visible.
        if (playerView.dispatchKeyEvent(event)) return true

        if (event.action == KeyEvent.ACTION_DOWN) {
            when (code) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // The first select press only reveals the controls and puts focus on a button.
                    if (!playerView.isControllerFullyVisible) {
                        playerView.showController()
                        focusFirstControl()
                        return true
                    }
                    // Controls are visible but focus is outside them, so the press toggles
                    // playback directly.
                    if (!isControllerControlFocused()) {
                        // Keep play/pause working when focus wandered off (e.g. back key).
                        togglePlayPause()
                        return true
                    }
                    // Otherwise let the focused button's default click run exactly once.
                }
                // The media key always toggles, whatever the focus or controller state.
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    togglePlayPause()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // Never steal focus from the controller, only give it somewhere to live.
        playerView.post {
            if (!isControllerControlFocused()) playerView.requestFocus()
        }
    }

    override fun onStop() {
        super.onStop()
        // Saved on every stop so backgrounding or leaving records the position.
        saveProgress()
        // Finishing releases the player; otherwise it only pauses, keeping the same player for
        // when the activity comes back.
        if (isFinishing) {
            releasePlayer()
        } else {
            exoPlayer?.pause()
        }
    }

    override fun onDestroy() {
        // The ticker is removed before release; it would also stop by itself once exoPlayer is
        // null.
        playerView.removeCallbacks(positionTicker)
        super.onDestroy()
        // Safe to repeat after onStop already released, because releasePlayer clears the field and
        // the safe call then does nothing.
        releasePlayer()
    }

    private fun releasePlayer() {
        exoPlayer?.release()
        exoPlayer = null
    }
}
