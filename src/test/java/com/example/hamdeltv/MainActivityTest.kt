/*
 * Exercises MainActivity in a landscape TV configuration against the stub server. It covers the
 * home rows, category and genre lists with paging, the update dialog and its download, failures of
 * single sources, and MovieAdapter on its own. open() builds the screen and waits until the rows
 * and the genre bar are both filled. layoutRows holds pairs of a title TextView and a
 * RecyclerView, which titles() and row() read by index. Update tests drive Robolectric's shadow
 * DownloadManager by hand, and tearDown sets the offered version back.
 */
package com.example.hamdeltv

import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubBackend.pointAppAtServer()
    }

    /**
     * Per the version test below, version 19 without force is no update, so a later test is not
     * offered one.
     */
    @After
    fun tearDown() = server.setAppVersion(19, false)

    private fun open(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { a ->
            assertTrue(StubBackend.idleUntil { rows(a).childCount > 0 && group(a, R.id.layoutGenres).childCount > 0 })
        }

    private fun group(a: MainActivity, id: Int) = a.findViewById<LinearLayout>(id)
    private fun rows(a: MainActivity) = group(a, R.id.layoutRows)
    /**
     * Even-indexed children of layoutRows are titles. row(i) reads child 2i+1, so row 2 is child
     * 5.
     */
    private fun titles(a: MainActivity) = (0 until rows(a).childCount step 2).map { (rows(a).getChildAt(it) as TextView).text.toString() }
    private fun row(a: MainActivity, i: Int) = rows(a).getChildAt(2 * i + 1) as RecyclerView
    private fun list(a: MainActivity) = a.findViewById<RecyclerView>(R.id.rvList)
    private fun shown(a: MainActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Throws if no direct child Button has exactly this text.
     */
    private fun button(parent: ViewGroup, text: String) =
        (0 until parent.childCount).map { parent.getChildAt(it) }.first { it is Button && it.text == text }

    /** Post ids a row or list shows (MovieAdapter's stable ids), the end card left out. */
    private fun ids(rv: RecyclerView) = rv.adapter!!.let { ad ->
        (0 until ad.itemCount).filter { ad.getItemViewType(it) == MovieAdapter.TYPE_ITEM }.map { ad.getItemId(it).toInt() }
    }

    private fun click(rv: RecyclerView, pos: Int) {
        // An off-screen position has no view holder until the list scrolls there and lays it out.
        rv.scrollToPosition(pos)
        assertTrue(StubBackend.idleUntil { rv.findViewHolderForAdapterPosition(pos) != null })
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    }

    /**
     * The end card is the adapter's last position.
     */
    private fun clickEndCard(rv: RecyclerView) = click(rv, rv.adapter!!.itemCount - 1)
    private fun requests(part: String) = server.requests().filter { it.contains(part) }

    private fun dialogLayout(): LinearLayout =
        (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as LinearLayout

    /** The download the update dialog enqueued, as the shadow DownloadManager holds it. */
    private fun download() = (app.getSystemService(DownloadManager::class.java)).let { dm ->
        val id = shadowOf(dm).requestCount - 1L
        id to shadowOf(shadowOf(dm).getRequest(id))
    }

    private fun downloadComplete(id: Long) {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Runs the main looper so the registered receiver handles the broadcast before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun homeShowsSliderAndRowsByTypeAndAnEndCardOpensThePagedList() {
        val a = open()
        val menu = group(a, R.id.layoutMenu)
        // The type buttons start at index 5 of the menu.
        assertEquals(listOf("فیلم", "سریال", "موزیک"), (5 until menu.childCount).map { (menu.getChildAt(it) as Button).text })
        assertEquals(listOf("تازه‌ترین‌ها", "فیلم خارجی", "اکشن", "پربازدیدترین‌ها", "سریال‌ها", "موزیک"), titles(a))
        val recent = ids(row(a, 0))
        // The newest post is in the notification category: left out of the 20 recent ones.
        assertEquals(19, recent.size)
        assertFalse(9 in recent)
        // Row 1 is a full 20 and row 2 holds 11. Each type row holds only posts of its type.
        assertEquals(20, ids(row(a, 1)).size)
        assertEquals(11, ids(row(a, 2)).size)
        assertEquals(2, ids(row(a, 3)).first())
        assertEquals(listOf(3, 6), ids(row(a, 4)))
        assertEquals(listOf(5), ids(row(a, 5)))
        assertEquals(10, a.findViewById<ViewPager2>(R.id.vpSlider).adapter!!.itemCount)

        // A card that takes focus while its row waits for a layout is the focused one after it.
        val (card0, card1) = (0..1).map { row(a, 0).findViewHolderForAdapterPosition(it)!!.itemView }
        assertTrue(card0.requestFocus())
        // requestLayout leaves the row with a pending layout, so the second requestFocus happens
        // before that layout runs.
        row(a, 0).requestLayout()
        assertTrue(card1.requestFocus())
        assertTrue(StubBackend.idleUntil { !row(a, 0).isLayoutRequested })
        assertTrue(row(a, 0).findFocus() === card1 && !card0.isFocused)

        // Category 11 requests made before the click, so only the list's own pages are compared.
        val seen = requests("by-category/11/").size
        clickEndCard(row(a, 1))
        assertTrue(shown(a, R.id.layoutList) && !shown(a, R.id.layoutHome))
        assertEquals("فیلم خارجی", a.findViewById<TextView>(R.id.txtListTitle).text)
        val rv = list(a)
        assertTrue(StubBackend.idleUntil { rv.adapter!!.itemCount >= 20 })
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        // Pages hold 20 posts: offset 0 gives 20 and offset 20 gives 6, for 26 in all.
        assertTrue(StubBackend.idleUntil { rv.adapter!!.itemCount == 26 })
        assertEquals(listOf("offset=0", "offset=20"), requests("by-category/11/").drop(seen).map { it.substringAfter("&") })
        // A short page is the last one: scrolling to its end asks for nothing more.
        rv.scrollToPosition(25)
        // A condition that never holds just runs the looper for 500 ms, giving any further page
        // request time to be sent.
        StubBackend.idleUntil(500) { false }
        assertEquals(seen + 2, requests("by-category/11/").size)

        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(shown(a, R.id.layoutHome) && !shown(a, R.id.layoutList) && !a.isFinishing)
    }

    @Test
    fun rootCategoryShowsItsSubCategoriesAndAPickedGenreItsMovies() {
        val a = open()
        // A root category replaces the home rows with one row per sub-category.
        button(group(a, R.id.layoutMenu), "فیلم").performClick()
        assertTrue(StubBackend.idleUntil { titles(a) == listOf("فیلم خارجی", "فیلم ایرانی", "فیلم کوتاه") })
        assertEquals(listOf(2), ids(row(a, 1)))
        assertEquals(listOf(4), ids(row(a, 2)))
        // Back leaves the category for the home rows, not the app.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(StubBackend.idleUntil { titles(a).size == 6 } && !a.isFinishing)
        button(group(a, R.id.layoutGenres), "درام").performClick()
        assertTrue(StubBackend.idleUntil { list(a).adapter!!.itemCount > 0 })
        assertTrue(ids(list(a)).containsAll(listOf(2, 3)) && 1 !in ids(list(a)))

        val genres = Robolectric.buildActivity(GenresActivity::class.java).setup().get()
        val rvGenres = genres.findViewById<RecyclerView>(R.id.rvGenres)
        assertTrue(StubBackend.idleUntil { rvGenres.adapter != null })
        // The first genre's click starts MainActivity with an intent that opens straight into that
        // genre's list.
        click(rvGenres, 0)
        val b = open(shadowOf(genres).nextStartedActivity)
        assertTrue(shown(b, R.id.layoutList))
        assertEquals("اکشن", b.findViewById<TextView>(R.id.txtListTitle).text)
        assertTrue(StubBackend.idleUntil { list(b).adapter!!.itemCount == 11 })
        assertTrue(1 in ids(list(b)) && 2 !in ids(list(b)))
    }

    @Test
    fun updateOfferedBySplashDownloadsWithProgressAndHandsTheFileToTheInstaller() {
        // Offers version 25 without force. The splash screen checks it and hands the offer on in
        // the intent it starts.
        server.setAppVersion(25, false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(StubBackend.idleUntil { shadowOf(splash).peekNextStartedActivity() != null })
        val a = open(shadowOf(splash).nextStartedActivity)
        val layout = dialogLayout()
        // The first child shows the title with the version, then the message on a new line.
        assertEquals("نسخه جدید (25)\nنسخه‌ی 25 آماده است", (layout.getChildAt(0) as TextView).text)
        assertEquals(listOf("دانلود و نصب", "بعداً"), (0 until layout.childCount).map { layout.getChildAt(it) }
            .filterIsInstance<Button>().map { it.text })
        button(layout, "دانلود و نصب").performClick()
        val (id, request) = download()
        assertEquals(server.baseUrl() + "download/hamdeltv-25.apk", request.uri.toString())
        request.totalSize = 200
        // 90 of 200 bytes is 45 percent. Advancing the main looper 600 ms lets the delayed
        // progress updates run.
        request.bytesSoFar = 90
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("% 45", a.txtProgress!!.text)
        // A known size makes the bar determinate, and the download button stays disabled while
        // downloading.
        assertFalse(a.progressBar!!.isIndeterminate || button(layout, "دانلود و نصب").isEnabled)

        // Another app's download finishing is not ours.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // The id after ours is ignored even though the status already reads successful.
        downloadComplete(id + 1)
        assertTrue(a.txtProgress!!.visibility == View.VISIBLE && shadowOf(a).peekNextStartedActivity() == null)
        // Our id finishing starts an ACTION_VIEW of the APK type, whose data ends with the
        // download id.
        downloadComplete(id)
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString().endsWith("/$id"))
    }

    @Test
    fun versionRuleForcedUpdateAndFailedDownload() {
        // Without UPDATE_* extras the screen asks itself: this build's version 19 is no update.
        val asked = requests("app-config/?platform=tv").size
        open()
        assertTrue(StubBackend.idleUntil { requests("app-config/?platform=tv").size > asked })
        // No dialog appears within 1.5 s of looper time.
        assertFalse(StubBackend.idleUntil(1_500) { ShadowDialog.getLatestDialog() != null })

        server.setAppVersion(20, true)
        val a = open()
        assertTrue(StubBackend.idleUntil { ShadowDialog.getLatestDialog() != null })
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val layout = dialogLayout()
        // A forced update offers only the download button, and the dialog can be neither cancelled
        // nor closed with Back.
        assertEquals(1, (0 until layout.childCount).count { layout.getChildAt(it) is Button })
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)

        button(layout, "دانلود و نصب").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // No size known yet
        assertTrue(a.progressBar!!.isIndeterminate && a.progressBar!!.visibility == View.VISIBLE)
        val (id, request) = download()
        // A failed download shows a toast, hides the progress views and enables the button again.
        // The dialog stays up and no installer starts.
        request.status = DownloadManager.STATUS_FAILED
        downloadComplete(id)
        assertEquals("دانلود به‌روزرسانی ناموفق بود؛ دوباره تلاش کنید.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.progressBar!!.visibility == View.GONE && a.txtProgress!!.visibility == View.GONE)
        assertTrue(button(layout, "دانلود و نصب").isEnabled && dialog.isShowing)
        assertNull(shadowOf(a).peekNextStartedActivity())
    }

    @Test
    fun failingSourcesAreLeftOutOrTold() {
        // If the layout request fails once, the home screen shows only a toast, with no slider and
        // no rows.
        server.failNext("home-layout", 500, 1)
        val empty = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(StubBackend.idleUntil { ShadowToast.showedToast("موردی یافت نشد") })
        assertFalse(shown(empty, R.id.vpSlider) || rows(empty).childCount > 0)

        // A failing genre source drops just its row, here the action row, while the others still
        // show.
        server.failNext("by-genre/1/", 500, 1)
        val a = open()
        assertEquals(listOf("تازه‌ترین‌ها", "فیلم خارجی", "پربازدیدترین‌ها", "سریال‌ها", "موزیک"), titles(a))
        // A failing genre list still opens the list view, empty, alongside an error toast.
        server.failNext("by-genre/2/", 500, 1)
        button(group(a, R.id.layoutGenres), "درام").performClick()
        assertTrue(StubBackend.idleUntil { ShadowToast.showedToast("خطا در دریافت اطلاعات") })
        assertTrue(shown(a, R.id.layoutList) && list(a).adapter!!.itemCount == 0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rowAdapterTellsItsEndCardAndARecycledPosterlessCardKeepsThePlaceholder() {
        // With the end card on, two posts insert three items. Emptying the list removes all three,
        // end card included.
        val adapter = MovieAdapter(mutableListOf(), showMoreEndCard = true)
        var told = 0
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { told += count }
            override fun onItemRangeRemoved(start: Int, count: Int) { told -= count }
        })
        adapter.updateMovies(listOf(MovieModel(1), MovieModel(2)))
        assertEquals(3, told)
        adapter.updateMovies(emptyList())
        assertEquals(0, told)

        val poster = server.baseUrl() + "img/poster/recycled.png"
        val row = MovieAdapter(mutableListOf(MovieModel(1, poster = poster), MovieModel(2)))
        // Used only for inflating holders; it is never attached to a window.
        val parent = FrameLayout(app)
        fun bind(position: Int, holder: MovieAdapter.MovieViewHolder =
            row.createViewHolder(parent, MovieAdapter.TYPE_ITEM) as MovieAdapter.MovieViewHolder) = holder.also { row.bindViewHolder(it, position) }
        // Reads the top-left pixel. NATIVE graphics mode makes the bitmaps hold real pixels.
        fun colour(holder: MovieAdapter.MovieViewHolder) = (holder.imgPoster.drawable as BitmapDrawable).bitmap.getPixel(0, 0)
        val posterColour = 0xFF2E4A8C.toInt() // the stub's poster
        val recycled = bind(0)
        bind(1, recycled) // rebound to a post with no poster while the first poster is still loading
        val other = bind(0)
        // A fresh holder for post 1 shows that the poster loads. The reused holder must not
        // receive that late result and keeps its placeholder.
        assertTrue(StubBackend.idleUntil { colour(other) == posterColour })
        assertTrue(colour(recycled) != posterColour)
    }
}
