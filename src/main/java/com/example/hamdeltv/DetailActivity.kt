/*
 * Shows the details screen for one post, found by the integer id in the launching Intent, and
 * drives it through a TV remote and focus. onCreate reads the extras, installs the back handler,
 * binds views in initViews, paints any poster and title it was handed, and then fetchMovieDetails
 * loads the full record and starts the detail, similar, actor and comment loaders side by side.
 * setupPlayLogic picks one of three layouts: a music track row, a season list, or a single play
 * button, according to the post data and the session's VIP and login state. An actor archive
 * overlay sits above the scrolling content, and the back handler and dispatchKeyEvent both keep
 * focus inside the visible part.
 */
package com.example.hamdeltv

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.shimmer.ShimmerFrameLayout
import jp.wasabeef.glide.transformations.BlurTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each view field is assigned once in initViews, and the try/catch there finishes the activity if
 * a lookup throws, so code that can run before or without initViews checks isInitialized first.
 */
class DetailActivity : AppCompatActivity() {

    /**
     * Answers isLoggedIn and isVip for the favorite, comment and play branches, and supplies the
     * token placed in the subscription QR link.
     */
    lateinit var session: SessionManager
    private lateinit var favManager: FavoritesManager
    /**
     * Taken from the EXTRA_ID extra; the default 0 means no id was passed, and then no details are
     * fetched.
     */
    var movieId: Int = 0

    /**
     * shimmerDetail is hidden in initViews and never shown by the code here, so
     * layoutDetailContent carries all visibility switching.
     */
    lateinit var shimmerDetail: ShimmerFrameLayout
    lateinit var layoutDetailContent: View

    private lateinit var btnFavContainer: LinearLayout
    private lateinit var imgFavIcon: ImageView
    private lateinit var txtFavLabel: TextView
    lateinit var btnPlay: FrameLayout
    lateinit var txtPlayText: TextView
    /**
     * Width is set as a percentage of btnPlay's width by updateMovieProgress, so it only reads
     * correctly after btnPlay has been laid out.
     */
    private lateinit var viewMovieProgress: View

    /**
     * Reused for three roles: a horizontal music track row, a vertical season list, or hidden, and
     * setupPlayLogic resets its layout manager for each.
     */
    private lateinit var rvSeasons: RecyclerView
    lateinit var txtDirector: TextView
    private lateinit var txtImdb: TextView
    private lateinit var layoutImdb: View
    private lateinit var txtYear: TextView
    private lateinit var txtTime: TextView
    private lateinit var imgBackground: ImageView
    private lateinit var imgPosterDetail: ImageView

    // آرشیو آثار بازیگر
    private lateinit var overlayContainer: FrameLayout
    /**
     * Overlay views for an actor's archive; openActorArchiveInOverlay fills them and the back
     * handler hides the container again.
     */
    private lateinit var txtOverlayTitle: TextView
    private lateinit var rvOverlayGrid: RecyclerView
    private lateinit var progressOverlay: ProgressBar

    // بخش های مشابه و بازیگران
    lateinit var rvSimilar: RecyclerView
    lateinit var rvActors: RecyclerView
    private lateinit var imgOverlayActor: ImageView

    // کامنت‌ها
    private lateinit var rvComments: RecyclerView
    private lateinit var btnAddCommentContainer: View
    private lateinit var progressComments: ProgressBar
    private lateinit var txtNoComments: TextView

    lateinit var layoutSimilar: View
    lateinit var layoutActors: View
    private lateinit var txtBadgeDub: TextView
    private lateinit var txtBadgeSub: TextView
    private lateinit var scrollDetail: NestedScrollView
    lateinit var rvDetailGenres: RecyclerView

    /**
     * Set from the post's online link in setupPlayLogic and read when the play button is clicked,
     * so the click always sends the latest fetched link.
     */
    private var videoUrl: String? = ""
    /**
     * The poster passed by the caller; fetchMovieDetails compares it with the fetched poster to
     * skip reloading the same image.
     */
    private var passedPosterUrl: String? = null
    private var passedModifiedDate: String? = null
    /**
     * True when the post has serial data; it chooses the season list over the single play button
     * for VIP users.
     */
    private var isSerial: Boolean = false
    /**
     * The back handler moves focus here when the overlay closes; when it is null, focus goes to
     * btnPlay.
     */
    var lastClickedActorView: View? = null

    /**
     * The order matters: the back callback is registered before initViews so it exists even if
     * binding fails, and views are bound before the cached poster and title are drawn into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        session = SessionManager(this)
        favManager = FavoritesManager(this)
        movieId = intent.getIntExtra("EXTRA_ID", 0)
        passedPosterUrl = intent.getStringExtra("EXTRA_POSTER_URL")
        passedModifiedDate = intent.getStringExtra("EXTRA_MODIFIED")
        val passedTitle = intent.getStringExtra("EXTRA_TITLE")

        // مدیریت امن دکمه بازگشت سیستم
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The isInitialized check stops a crash when initViews failed before
                // overlayContainer was assigned. While the overlay is open, back only closes it
                // and restores the content; otherwise the activity finishes.
                if (this@DetailActivity::overlayContainer.isInitialized && overlayContainer.visibility == View.VISIBLE) {
                    overlayContainer.visibility = View.GONE
                    layoutDetailContent.visibility = View.VISIBLE

                    val lastView = lastClickedActorView
                    if (lastView != null) {
                        lastView.requestFocus()
                    } else {
                        btnPlay.requestFocus()
                    }
                } else {
                    finish()
                }
            }
        })

        // Must run before loadImagesFast and the title update below, because both write into views
        // that initViews looks up.
        initViews()

        // بارگذاری سریع تصاویر
        if (!passedPosterUrl.isNullOrEmpty()) {
            // The cache key joins the id and the modified date, so a changed post gets a new key;
            // for id 42 with no date it is "42_".
            val cacheKey = "${movieId}_${passedModifiedDate ?: ""}"
            loadImagesFast(passedPosterUrl!!, cacheKey)
        }

        if (!passedTitle.isNullOrEmpty()) {
            findViewById<TextView>(R.id.txtTitleDetail).text = passedTitle
        }

        // Without a real id nothing is fetched, and the screen keeps whatever the extras supplied.
        if (movieId != 0) {
            fetchMovieDetails()
        }
    }

    /**
     * Refreshes the watch progress bar when coming back from the player. The guard covers the case
     * where initViews threw before btnPlay was bound.
     */
    override fun onResume() {
        super.onResume()
        // رفرش کردن نوار پیشرفت هنگام بازگشت به صفحه
        if (::btnPlay.isInitialized) {
            updateMovieProgress()
        }
    }

    /**
     * Binds every view field, sets layout managers and focus effects, and then syncs the favorite
     * button. Any exception here ends the activity, so later code may assume the fields exist only
     * when this finished.
     */
    private fun initViews() {
        try {
            shimmerDetail = findViewById(R.id.shimmerDetail)

            // تعریف شناسه‌ها:
            // layoutDetailContent = محتواهایی که باید مخفی شوند (اسکرول ویو)
            // scrollDetail = اسکرول ویوی اصلی برای کنترل فوکوس
            scrollDetail = findViewById(R.id.layoutDetailContent)
            // Both fields point at the same scroll view: scrollDetail is used for scrolling maths
            // and layoutDetailContent for hiding it behind the overlay.
            layoutDetailContent = scrollDetail

            // وضعیت اولیه را خودمان تنظیم می کنیم
            shimmerDetail.visibility = View.GONE
            layoutDetailContent.visibility = View.VISIBLE

            findViewById<ImageButton>(R.id.btnBack).setOnClickListener { onBackPressedDispatcher.onBackPressed() }

            btnFavContainer = findViewById(R.id.btnFavContainer)
            imgFavIcon = findViewById(R.id.imgFavIcon)
            txtFavLabel = findViewById(R.id.txtFavLabel)
            btnPlay = findViewById(R.id.btnPlay)
            txtPlayText = findViewById(R.id.txtPlayText)
            viewMovieProgress = findViewById(R.id.viewMovieProgress)

            // Hidden until setupPlayLogic decides whether this post gets a play button at all.
            btnPlay.visibility = View.GONE

            rvSeasons = findViewById(R.id.rvSeasons)
            rvSeasons.layoutManager = LinearLayoutManager(this)
            rvSeasons.visibility = View.GONE

            txtImdb = findViewById(R.id.txtImdb)
            layoutImdb = findViewById(R.id.layoutImdb)
            txtYear = findViewById(R.id.txtYear)
            txtTime = findViewById(R.id.txtTime)
            txtDirector = findViewById(R.id.txtDirector)
            txtBadgeDub = findViewById(R.id.txtBadgeDub)
            txtBadgeSub = findViewById(R.id.txtBadgeSub)

            rvSimilar = findViewById(R.id.rvSimilar)
            layoutSimilar = findViewById(R.id.layoutSimilar)

            rvActors = findViewById(R.id.rvActors)
            layoutActors = findViewById(R.id.layoutActors)

            imgBackground = findViewById(R.id.imgBackground)
            imgPosterDetail = findViewById(R.id.imgPosterDetail)

            rvDetailGenres = findViewById(R.id.rvDetailGenres)
            rvDetailGenres.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

            // Overlay
            overlayContainer = findViewById(R.id.overlayContainer)
            txtOverlayTitle = findViewById(R.id.txtOverlayTitle)
            rvOverlayGrid = findViewById(R.id.rvOverlayGrid)
            progressOverlay = findViewById(R.id.progressOverlay)
            imgOverlayActor = findViewById(R.id.imgOverlayActor)

            // The actor archive grid shows five columns.
            rvOverlayGrid.layoutManager = GridLayoutManager(this, 5)

            // کامنت‌ها
            rvComments = findViewById(R.id.rvComments)
            btnAddCommentContainer = findViewById(R.id.btnAddCommentContainer)
            progressComments = findViewById(R.id.progressComments)
            txtNoComments = findViewById(R.id.txtNoComments)
            rvComments.layoutManager = LinearLayoutManager(this)
            // Turned off so the list scrolls as part of the outer NestedScrollView and does not
            // scroll on its own.
            rvComments.isNestedScrollingEnabled = false

            // Reads movieId when clicked, not at binding time, so it uses the id set in onCreate.
            btnAddCommentContainer.setOnClickListener { showAddCommentDialog(movieId) }

            // Focus effect for the play button: it grows to 110% and lifts on focus, then scrolls
            // itself to the middle of the screen so a remote user can see it.
            val focusListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                    v.elevation = 8f
                    scrollToCenter(v)
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    v.elevation = 0f
                }
            }

            btnPlay.onFocusChangeListener = focusListener

            // Focus effect for the favorite and comment buttons: a smaller 105% scale and a gray
            // fill on focus, with bg_glass_button put back on blur.
            val buttonFocusListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    v.setBackgroundColor(Color.parseColor("#555555"))
                    scrollToCenter(v)
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    v.setBackgroundResource(R.drawable.bg_glass_button)
                }
            }

            // Both flags are set so that these LinearLayout and View containers can take D-pad
            // focus and trigger the listener above.
            btnFavContainer.isFocusable = true
            btnFavContainer.isFocusableInTouchMode = true
            btnFavContainer.onFocusChangeListener = buttonFocusListener

            btnAddCommentContainer.isFocusable = true
            btnAddCommentContainer.isFocusableInTouchMode = true
            btnAddCommentContainer.onFocusChangeListener = buttonFocusListener

            rvSimilar.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            rvActors.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

            // Paints the favorite state stored locally before any network data arrives.
            updateFavIcon()
            setupFavListener()

        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    /**
     * Toggles the favorite locally first, so the icon and toast update at once, and then syncs the
     * new state to the server in the background.
     */
    private fun setupFavListener() {
        btnFavContainer.setOnClickListener {
            val isFav = favManager.isFavorite(movieId)
            val newFavStatus = !isFav
            // newFavStatus is worked out once and used for both the local store and the server
            // call, so the two get the same value even if isFavorite changes in the meantime.
            favManager.setFavorite(movieId, newFavStatus)
            updateFavIcon()
            val msg = if (!isFav) "به علاقه‌مندی‌ها اضافه شد" else "از علاقه‌مندی‌ها حذف شد"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

            // The server sync runs only for a logged-in session with a non-empty ApiClient token;
            // otherwise the change stays local.
            if (session.isLoggedIn()) {
                val token = ApiClient.userToken
                if (!token.isNullOrEmpty()) {
                    // Runs on Dispatchers.IO inside lifecycleScope, so it is cancelled if the
                    // activity is destroyed.
                    lifecycleScope.launch(Dispatchers.IO) {
                        setFavorite(newFavStatus, token)
                    }
                }
            }
        }
    }

    /**
     * Draws the same image twice, as the sharp poster and as a blurred background. The shared
     * signature lets a changed modified date bypass the cached copy.
     */
    private fun loadImagesFast(url: String, cacheKey: String) {
        try {
            PosterLoader.load(
                imageView = imgPosterDetail,
                url = url,
                placeholder = R.drawable.placeholder_movie,
                signature = cacheKey
            )
            // BlurTransformation(25, 3) blurs the background copy with radius 25 and sampling 3,
            // and crossFade softens the swap from the placeholder.
            PosterLoader.load(
                imageView = imgBackground,
                url = url,
                placeholder = R.drawable.placeholder_movie,
                signature = cacheKey,
                options = RequestOptions.bitmapTransform(BlurTransformation(25, 3)),
                crossFade = true
            )
        } catch (e: Exception) {}
    }

    /**
     * Scrolls scrollDetail so the focused view's centre lines up with the centre of the scroll
     * view, converting the view's own rect into scrollDetail coordinates first.
     */
    fun scrollToCenter(view: View) {
        try {
            val offset = Rect()
            view.getDrawingRect(offset)
            // اسکرول طوری که ویو در مرکز scrollDetail قرار گیرد
            scrollDetail.offsetDescendantRectToMyCoords(view, offset)
            // For example, a view whose top is at 900 inside the content, with height 100, in a
            // scroll view 600 high, gives 900 - 300 + 50 = 650.
            val scrollY = offset.top - (scrollDetail.height / 2) + (view.height / 2)
            scrollDetail.smoothScrollTo(0, scrollY)
        } catch (e: Exception) {}
    }

    /**
     * Reads the saved position and duration for this id from HistoryManager and sizes the progress
     * bar under the play button. It is called from onResume and at the end of setupPlayLogic.
     */
    private fun updateMovieProgress() {
        try {
            val historyManager = HistoryManager(this)
            val id = movieId.toString()
            val savedPos = historyManager.getSavedPosition(id)
            val duration = historyManager.getDuration(id)

            // Both values must be positive, which also prevents a division by zero; with no
            // history the bar is hidden.
            if (savedPos > 0 && duration > 0) {
                // The percent is truncated to an integer; a position of 30000 in a duration of
                // 120000 gives 25.
                val percent = ((savedPos.toFloat() / duration.toFloat()) * 100).toInt()
                viewMovieProgress.visibility = View.VISIBLE

                // A width of 0 means btnPlay has not been laid out yet; 25% of a 400-pixel button
                // is then 100 pixels.
                if (btnPlay.width > 0) {
                    val maxWidth = btnPlay.width
                    val progressWidth = (maxWidth * percent) / 100
                    val params = viewMovieProgress.layoutParams
                    params.width = progressWidth
                    viewMovieProgress.layoutParams = params
                } else {
                    // Waits for the next layout pass to learn the real width and uses the percent
                    // captured above.
                    btnPlay.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // Removed at once so the bar is sized only a single time, not on every
                            // later layout.
                            btnPlay.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            if (btnPlay.width > 0) {
                                val w = (btnPlay.width * percent) / 100
                                val p = viewMovieProgress.layoutParams
                                p.width = w
                                viewMovieProgress.layoutParams = p
                            }
                        }
                    })
                }
            } else {
                viewMovieProgress.visibility = View.GONE
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Switches the icon, tint and label between the amber favorite state and the white default
     * state, from the local FavoritesManager value.
     */
    private fun updateFavIcon() {
        try {
            val isFav = favManager.isFavorite(movieId)
            if (isFav) {
                imgFavIcon.setImageResource(android.R.drawable.btn_star_big_on)
                imgFavIcon.setColorFilter(Color.parseColor("#FFC107"))
                txtFavLabel.text = "حذف"
                txtFavLabel.setTextColor(Color.parseColor("#FFC107"))
            } else {
                imgFavIcon.setImageResource(android.R.drawable.btn_star_big_off)
                imgFavIcon.setColorFilter(Color.WHITE)
                txtFavLabel.text = "افزودن به علاقه مندی"
                txtFavLabel.setTextColor(Color.WHITE)
            }
        } catch (e: Exception) {}
    }

    /**
     * Builds a dialog in code that shows a QR image of the subscription page link, with the
     * session token added when one exists.
     */
    private fun showQrDialog() {
        try {
            val token = session.getToken()
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            layout.gravity = Gravity.CENTER
            layout.setPadding(50, 50, 50, 50)
            layout.background = ColorDrawable(Color.parseColor("#1A1F2B"))
            val qrImage = ImageView(this)
            val qrSize = 500
            val params = LinearLayout.LayoutParams(qrSize, qrSize)
            params.bottomMargin = 30
            qrImage.layoutParams = params
            qrImage.scaleType = ImageView.ScaleType.FIT_CENTER
            qrImage.setBackgroundColor(Color.WHITE)
            qrImage.setPadding(10, 10, 10, 10)
            val txtMsg = TextView(this)
            txtMsg.text = "برای خرید اشتراک اسکن کنید"
            txtMsg.setTextColor(Color.WHITE)
            txtMsg.textSize = 18f
            txtMsg.gravity = Gravity.CENTER
            txtMsg.setTypeface(null, Typeface.BOLD)
            val baseUrl = ConfigManager(this).getBaseUrl()
            // The site root comes from the API base URL: the part before "wp-json" when present,
            // otherwise the base with "wp/v2/" removed.
            val rawDomain = if(baseUrl.contains("wp-json")) baseUrl.substringBefore("wp-json") else baseUrl.replace("wp/v2/","")
            val baseLink = rawDomain + "playstore/plans"
            // The token is attached as the app_token query parameter only when it is not null or
            // empty.
            val finalLink = if (!token.isNullOrEmpty()) "$baseLink?app_token=$token" else baseLink
            // The QR code is rendered by an external QR image service at qrSize pixels square, the
            // same size as the ImageView.
            val qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=${qrSize}x${qrSize}&data=$finalLink"
            layout.addView(qrImage)
            layout.addView(txtMsg)
            dialog.setContentView(layout)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Glide loads the QR image into the ImageView, and the dialog is shown at once without
            // waiting for that load.
            Glide.with(this).load(qrUrl).into(qrImage)
            dialog.show()
        } catch (e: Exception) {
            Toast.makeText(this, "خطا در نمایش QR", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fetches the full post off the main thread, updates the poster if it changed, fills the title
     * and description, and then starts four loaders as child coroutines. An exception from the
     * fetch or the steps before the loaders replaces the text with an error state.
     */
    fun fetchMovieDetails() {
        val txtTitle = findViewById<TextView>(R.id.txtTitleDetail)
        val txtDesc = findViewById<TextView>(R.id.txtDescription)

        lifecycleScope.launch {
            try {
                val api = ApiClient.getReadService(this@DetailActivity)
                // The network call runs on Dispatchers.IO; the rest of the coroutine continues on
                // the main dispatcher used by lifecycleScope.
                val movie = withContext(Dispatchers.IO) { fetchPostDetails(api) }

                val finalPosterUrl = movie.safePoster
                // Images are reloaded only when the fetched poster is non-empty and differs from
                // the passed one, with a key built from the fetched id and modified date.
                if (finalPosterUrl.isNotEmpty() && finalPosterUrl != passedPosterUrl) {
                    val newKey = "${movie.id}_${movie.modified ?: ""}"
                    loadImagesFast(finalPosterUrl, newKey)
                }

                // Text is applied before the child loaders start, so the title and description
                // appear without waiting on them.
                withContext(Dispatchers.Main) {
                    applyMovieDetailText(movie, txtTitle, txtDesc, finalPosterUrl)
                }

                // These four run at the same time as children of this coroutine, and none waits
                // for the others.
                launch { applyMovieDetails(movie, api) }
                launch { loadSimilarSection(movie, api) }
                launch { loadActorsSection(movie, api) }
                launch { reloadComments() }

            } catch (e: Exception) {
                e.printStackTrace()
                // Runs when the post itself could not be fetched, so no section loaders were
                // started.
                withContext(Dispatchers.Main) { showFetchError(txtTitle, txtDesc) }
            }
        }
    }

    /**
     * Chooses the playback layout: the music branch uses the track row, and other posts show the
     * metadata with either seasons, a play button, a login button or a subscription button
     * depending on VIP and login state. It ends by refreshing the progress bar.
     */
    fun setupPlayLogic(model: MovieModel, cleanTitle: String, finalPosterUrl: String) {
        // A post counts as serial when its serial data list is not null or empty.
        isSerial = !model.acf?.serialData.isNullOrEmpty()
        val isMusic = model.acf?.isMusic == true
        videoUrl = model.acf?.safeOnlineLink

        // Music posts hide all film metadata and the play button, and use rvSeasons as a
        // horizontal right-to-left track row.
        if (isMusic) {
            txtYear.visibility = View.GONE
            txtTime.visibility = View.GONE
            txtDirector.visibility = View.GONE
            layoutImdb.visibility = View.GONE
            txtBadgeDub.visibility = View.GONE
            txtBadgeSub.visibility = View.GONE
            rvDetailGenres.visibility = View.GONE
            btnPlay.visibility = View.GONE

            val musicData = model.acf?.musicData
            if (!musicData.isNullOrEmpty()) {
                rvSeasons.visibility = View.VISIBLE
                rvSeasons.layoutDirection = View.LAYOUT_DIRECTION_RTL
                rvSeasons.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                rvSeasons.setHasFixedSize(true)
                rvSeasons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

                // The row shows the tracks in reversed order, and the three playlist lists are
                // built in that same order.
                val reversedList = musicData.reversed()
                val playableUrls = ArrayList<String>()
                val playableTitles = ArrayList<String>()
                val playablePosters = ArrayList<String>()

                for (item in reversedList) {
                    val rawLink = item.onlineLink ?: item.downloadLinks?.firstOrNull()?.link ?: ""
                    // Each track takes its online link or, failing that, its first download link;
                    // a non-empty link goes through AppConfig.resolvePlayUrl.
                    val playableLink = if (rawLink.isNotEmpty()) AppConfig.resolvePlayUrl(rawLink) else ""
                    val posterUrl = item.poster as? String
                    // The track poster is used only when it is a string starting with "http";
                    // otherwise the post poster stands in.
                    val cleanItemPoster = if (posterUrl != null && posterUrl.startsWith("http")) posterUrl else finalPosterUrl

                    // Tracks with no playable link are left out of all three lists, so the lists
                    // stay the same length.
                    if (playableLink.isNotEmpty()) {
                        playableUrls.add(playableLink)
                        playableTitles.add(item.name ?: "آهنگ")
                        playablePosters.add(cleanItemPoster)
                    }
                }

                rvSeasons.adapter = MusicTrackAdapter(
                    reversedList,
                    finalPosterUrl,
                    onItemClick = { _, realIndex ->
                        if (session.isVip()) {
                            // The index is checked against the playlist size before the player
                            // starts at it; otherwise a toast is shown instead.
                            if (playableUrls.isNotEmpty() && realIndex < playableUrls.size) {
                                val intent = Intent(this@DetailActivity, PlayerActivity::class.java)
                                intent.putStringArrayListExtra("MUSIC_PLAYLIST_URLS", playableUrls)
                                intent.putStringArrayListExtra("MUSIC_PLAYLIST_TITLES", playableTitles)
                                intent.putStringArrayListExtra("MUSIC_PLAYLIST_POSTERS", playablePosters)
                                intent.putExtra("START_INDEX", realIndex)
                                intent.putExtra("VIDEO_ID", movieId)
                                intent.putExtra("IS_MUSIC", true)
                                startActivity(intent)
                            } else {
                                Toast.makeText(this@DetailActivity, "لینک پخش موجود نیست", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            // Users who are not VIP are sent to login when logged out, or shown
                            // the subscription QR when logged in.
                            if (!session.isLoggedIn()) startActivity(Intent(this@DetailActivity, LoginActivity::class.java))
                            else showQrDialog()
                        }
                    },
                    onItemFocusChanged = { view ->
                        scrollToCenter(view)
                    }
                )
                // Posted so it runs after the adapter has created its first child, which then
                // receives focus.
                rvSeasons.post {
                    if (rvSeasons.childCount > 0) {
                        rvSeasons.getChildAt(0).requestFocus()
                    }
                }
            } else {
                rvSeasons.visibility = View.GONE
                txtPlayText.text = "موزیکی یافت نشد"
                btnPlay.visibility = View.VISIBLE
                btnPlay.isEnabled = false
            }
        } else {
            txtYear.visibility = View.VISIBLE
            txtTime.visibility = View.VISIBLE
            txtDirector.visibility = View.VISIBLE

            // Non-music posts use rvSeasons as a vertical list, replacing any horizontal manager
            // left by an earlier call.
            rvSeasons.layoutDirection = View.LAYOUT_DIRECTION_RTL
            rvSeasons.layoutManager = LinearLayoutManager(this)

            if (model.acf?.isDuble == true) txtBadgeDub.visibility = View.VISIBLE
            if (model.acf?.isSubtitle == true) txtBadgeSub.visibility = View.VISIBLE

            val imdbScore = model.acf?.imdbRating
            if (!imdbScore.isNullOrEmpty()) {
                txtImdb.text = imdbScore
                layoutImdb.visibility = View.VISIBLE
            } else layoutImdb.visibility = View.GONE

            txtYear.text = getString(R.string.txt_year_format, model.acf?.year ?: "-")
            txtTime.text = getString(R.string.txt_time_format, model.acf?.time ?: "-")

            // Only VIP users get a working play path; serial posts show seasons instead of the
            // play button.
            if (session.isVip()) {
                if (isSerial) {
                    btnPlay.visibility = View.GONE
                    rvSeasons.visibility = View.VISIBLE
                    // The double !! relies on isSerial, which is true only when acf and its serial
                    // data are present and not empty.
                    rvSeasons.adapter = SeasonAdapter(model.acf!!.serialData!!, movieId, finalPosterUrl)
                } else {
                    rvSeasons.visibility = View.GONE
                    btnPlay.visibility = View.VISIBLE
                    if (!videoUrl.isNullOrEmpty()) {
                        btnPlay.isEnabled = true
                        txtPlayText.text = "پخش فیلم"
                        btnPlay.setOnClickListener {
                            val intent = Intent(this, PlayerActivity::class.java)
                            intent.putExtra("VIDEO_URL", videoUrl)
                            intent.putExtra("VIDEO_ID", movieId)
                            intent.putExtra("EXTRA_TITLE", cleanTitle)
                            intent.putExtra("EXTRA_POSTER", finalPosterUrl)
                            startActivity(intent)
                        }
                    } else {
                        txtPlayText.text = "لینک موجود نیست"
                        btnPlay.isEnabled = false
                    }
                }
            } else {
                // Users who are not VIP see a single button whose label and action depend on
                // login: logged out users go to LoginActivity, logged in users get the QR dialog.
                if (!session.isLoggedIn()) {
                    btnPlay.visibility = View.VISIBLE
                    txtPlayText.text = "ورود به حساب"
                    btnPlay.setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }
                    rvSeasons.visibility = View.GONE
                } else {
                    btnPlay.visibility = View.VISIBLE
                    txtPlayText.text = "خرید اشتراک"
                    btnPlay.setOnClickListener { showQrDialog() }
                    rvSeasons.visibility = View.GONE
                }
            }
        }
        // Runs after btnPlay's visibility is decided, so the progress bar matches the final
        // layout.
        updateMovieProgress()
    }

    /**
     * Tries each genre in order and keeps the first non-empty result of up to 10 posts. If no
     * genre gives posts, it falls back to the first category, then removes the current post. Any
     * exception returns an empty list.
     */
    suspend fun fetchSimilarSuspend(genres: List<Int>, categories: List<Int>, api: ApiService): List<MovieModel> {
        try {
            var resp = emptyList<MovieModel>()
            for (g in genres) {
                resp = api.getPostsByGenre(g, 10)
                if (resp.isNotEmpty()) break
            }
            // Only the first category is tried, and only when every genre gave nothing or the
            // genre list was empty.
            if (resp.isEmpty() && categories.isNotEmpty()) resp = api.getPostsByCategory(categories[0], 10)
            return resp.filter { it.id != movieId }
        } catch (e: Exception) {
            return emptyList()
        }
    }

    /**
     * On key down, it looks for the nearest RecyclerView that holds the focused view and, when
     * that list is horizontal and linear, swallows D-pad presses that would move focus past its
     * ends.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // محدود کردن حرکت فوکوس در دو انتهای ردیف‌های افقی
        if (event.action == KeyEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view != null) {
                var parent = view.parent
                // The walk goes up the parents until the first RecyclerView; the break below stops
                // it there whether or not that list is horizontal.
                while (parent is View) {
                    if (parent is RecyclerView) {
                        val rv = parent
                        val lm = rv.layoutManager
                        if (lm is LinearLayoutManager && lm.orientation == RecyclerView.HORIZONTAL) {
                            val vh = rv.findContainingViewHolder(view)
                            if (vh != null) {
                                val pos = vh.bindingAdapterPosition
                                // DPAD_LEFT is blocked at the last position and DPAD_RIGHT at
                                // position 0, a mapping that assumes a right-to-left row. With 8
                                // items, LEFT on position 7 is swallowed.
                                val count = rv.adapter?.itemCount ?: 0

                                // جلوگیری از خروج فوکوس از آخرین و اولین آیتم ردیف
                                if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pos == count - 1) {
                                    return true
                                }
                                if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && pos == 0) {
                                    return true
                                }
                            }
                        }
                        // The search stops at the first RecyclerView ancestor, so outer lists are
                        // never checked.
                        break
                    }
                    parent = parent.parent
                }
            }
        }
        // All other keys, and key up events, keep the default dispatch.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Shows the overlay over the content, fills in the actor's name and round photo, and loads the
     * actor's posts into a grid, showing a spinner until they arrive.
     */
    fun openActorArchiveInOverlay(actor: ActorModel) {
        overlayContainer.visibility = View.VISIBLE
        // INVISIBLE keeps the content's layout and scroll position, so the back handler can make
        // it VISIBLE again without a jump.
        layoutDetailContent.visibility = View.INVISIBLE

        txtOverlayTitle.text = "آثار ${actor.name}"
        val actorImgUrl = actor.safeImage
        if (actorImgUrl.isNotEmpty()) {
            PosterLoader.load(
                imageView = imgOverlayActor,
                url = actorImgUrl,
                placeholder = R.drawable.ic_profile,
                options = RequestOptions.circleCropTransform()
            )
        } else {
            PosterLoader.load(imgOverlayActor, null, R.drawable.ic_profile)
        }

        progressOverlay.visibility = View.VISIBLE
        // Clearing the adapter removes the previous actor's grid while the new list loads.
        rvOverlayGrid.adapter = null

        lifecycleScope.launch {
            try {
                // The fetch runs on IO, and the view updates below are back on the main
                // dispatcher.
                val movies = withContext(Dispatchers.IO) { fetchActorMovies(actor) }
                progressOverlay.visibility = View.GONE

                // Focus moves into the grid only when there are results; an empty list leaves the
                // overlay showing the header and a toast.
                if (movies.isNotEmpty()) {
                    val adapter = MovieAdapter(movies.toMutableList(), isGrid = true)
                    rvOverlayGrid.adapter = adapter
                    rvOverlayGrid.requestFocus()
                } else {
                    Toast.makeText(this@DetailActivity, "آثاری یافت نشد", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) { progressOverlay.visibility = View.GONE }
        }
    }

    /**
     * Loads comments for a post on IO and shows either the list or the empty label; the spinner is
     * hidden on success and on failure.
     */
    fun loadComments(postId: Int) {
        // Returns early if initViews did not reach the comment views, so the later calls cannot
        // touch unbound fields.
        if (!::progressComments.isInitialized) return
        progressComments.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val comments = withContext(Dispatchers.IO) { fetchComments(postId) }
                progressComments.visibility = View.GONE
                if (comments.isNotEmpty()) {
                    rvComments.adapter = CommentsAdapter(comments)
                    txtNoComments.visibility = View.GONE
                } else { txtNoComments.visibility = View.VISIBLE }
            } catch (e: Exception) { progressComments.visibility = View.GONE }
        }
    }

    /**
     * Only logged-in users get the dialog. The submit button ignores trimmed empty text and hands
     * the dialog to submitComment together with the text.
     */
    private fun showAddCommentDialog(postId: Int) {
        if (!session.isLoggedIn()) {
            Toast.makeText(this, "برای ثبت نظر باید وارد شوید", Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_add_comment)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val etComment = dialog.findViewById<EditText>(R.id.etCommentContent)
        val btnSubmit = dialog.findViewById<Button>(R.id.btnSubmitComment)

        btnSubmit.setOnClickListener {
            val content = etComment.text.toString().trim()
            // Trimming means text made only of spaces counts as empty and is rejected with a
            // toast.
            if (content.isNotEmpty()) {
                lifecycleScope.launch { submitComment(this@DetailActivity, postId, content, dialog) }
            } else Toast.makeText(this, "متن نظر نمی‌تواند خالی باشد", Toast.LENGTH_SHORT).show()
        }
        dialog.show()
    }
}
