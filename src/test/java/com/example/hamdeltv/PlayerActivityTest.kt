/*
 * Drives PlayerActivity under Robolectric against StubServer, covering resume, history saving,
 * next and previous episodes, music playlists and error fallbacks. Most tests open DetailActivity,
 * click a view and capture the PlayerActivity intent it starts, which play() then launches. run()
 * advances the main looper in 50 ms steps with short real sleeps so the playback thread can keep
 * up. leave() presses back and then takes the activity through pause, stop and destroy. Saved
 * positions are read from HistoryManager, and the server's copy is read from the stub's user
 * record.
 */
package com.example.hamdeltv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** No decoder renders under Robolectric: ExoPlayer loads the stub's media and its clock (SystemClock) runs as idled. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so every read builds a new HistoryManager over what is stored at that
     * moment.
     */
    private val history get() = HistoryManager(app)
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // Each test gets its own server handle from pointAppAtServer. requests(), failNext and
        // user() below all act on it.
        server = StubBackend.pointAppAtServer()
    }

    /** A paid session (paid is set by the test only) for this class's own account. */
    private fun logIn() {
        // The VIP flag and its 30 days are stored on the device only, through SessionManager.
        StubBackend.signIn(USER, "player-tv")
        SessionManager(app).saveVipStatus(true, 30)
    }

    /** Opens the post's details, clicks the view [pick] finds there and returns the intent that click started. */
    private fun clickInDetail(id: Int, pick: (DetailActivity) -> View?): Intent {
        // setup() runs the details screen through create, start and resume before the post is
        // loaded.
        val d = Robolectric.buildActivity(DetailActivity::class.java, Intent(app, DetailActivity::class.java).putExtra("EXTRA_ID", id)).setup().get()
        var v: View? = null
        // The picked view is captured as a side effect of the condition. The assertion makes a
        // timeout fail here instead of at v!!.
        assertTrue(StubBackend.idleUntil { pick(d).also { v = it } != null })
        v!!.performClick()
        // nextStartedActivity removes the intent from the application shadow and checks that it
        // targets PlayerActivity.
        return shadowOf(app).nextStartedActivity.also { assertEquals(PlayerActivity::class.java.name, it.component?.className) }
    }

    private fun play(intent: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()

    /** Runs the clock (the playback thread follows it) in small steps. */
    private fun run(ms: Long) = repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(2) }

    private fun awaitPlaying(a: Activity) {
        val deadline = System.currentTimeMillis() + 15_000
        // Playing means the pause control is visible and the loading bar is gone. The loop gives
        // up after 15 s of wall-clock time.
        while (!(a.findViewById<View>(R.id.exo_pause).visibility == View.VISIBLE && a.findViewById<View>(R.id.progressBar).visibility == View.GONE)) {
            assertTrue("never played", System.currentTimeMillis() < deadline)
            run(50)
        }
    }

    private fun leave(c: ActivityController<PlayerActivity>) {
        // The back press goes through the dispatcher first, then the lifecycle is driven down to
        // destroy.
        c.get().onBackPressedDispatcher.onBackPressed()
        c.pause().stop().destroy()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Counts every history POST the stub has received, so a test compares counts taken before and
     * after.
     */
    private fun historyPosts() = server.requests().count { it == "POST /api/v1/interactions/history/" }
    /**
     * Returns the progress of the first history entry with this media_id, or null when there is
     * none.
     */
    private fun serverProgress(id: Int) = server.user(USER).getAsJsonArray("history").map { it.asJsonObject }
        .firstOrNull { it["media_id"].asInt == id }?.get("progress")?.asLong

    @Test
    fun movieResumesAndIsSavedAndSentOnlyAfterFiveSeconds() {
        logIn()
        // The play button is only taken once its label reads the movie play text, which means the
        // post has loaded.
        val intent = clickInDetail(7) { d -> d.findViewById<View>(R.id.btnPlay).takeIf { d.text(R.id.txtPlayText) == "پخش فیلم" } }
        val posts = historyPosts()
        var p = play(intent)
        assertEquals("رباتی به نام پیک", p.get().text(R.id.txtPlayerTitle))
        awaitPlaying(p.get())
        // The audio, subtitle and quality buttons each open a dialog with its own title, which is
        // dismissed before the next.
        for ((id, title) in listOf(R.id.btnAudio to "انتخاب صدا (دوبله/اصلی)", R.id.btnSubtitle to "انتخاب زیرنویس", R.id.btnQuality to "کیفیت پخش")) {
            p.get().findViewById<View>(id).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing && dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text == title)
            dialog.dismiss()
        }
        // Playing for 3 s and leaving saves nothing, so the saved position reads 0.
        run(3_000)
        leave(p) // under 5 s: nothing kept
        assertEquals(0L, history.getSavedPosition("7"))
        p = play(intent)
        awaitPlaying(p.get())
        // 7 s of play saves a position between 7 and 9 s and a duration of about 30 s.
        run(7_000)
        leave(p)
        val first = history.getSavedPosition("7")
        assertTrue("saved $first", first in 7_000..9_000 && history.getDuration("7") in 29_000..31_000)
        // The server's progress must match the saved position exactly, not just fall in the same
        // range.
        assertTrue(StubBackend.idleUntil { serverProgress(7) == first })
        p = play(intent) // resumes where it was left
        awaitPlaying(p.get())
        run(1_000)
        leave(p)
        val second = history.getSavedPosition("7")
        // The second position lies 1 to 2.5 s past the first, which shows playback resumed from it
        // and not from 0.
        assertTrue("resumed $first -> $second", second in first + 1_000..first + 2_500)
        assertTrue(StubBackend.idleUntil { serverProgress(7) == second })
        // Exactly two POSTs were sent, one for each session longer than 5 s.
        assertEquals(posts + 2, historyPosts())
    }

    @Test
    fun seriesEpisodeResumesAndNextPrevMoveThroughTheSeason() {
        logIn()
        // Episode 3102 already has 20 s saved out of about 30 s.
        history.addToHistory("3102", 20_000, 30_024)
        val intent = clickInDetail(3) { d ->
            d.findViewById<RecyclerView>(R.id.rvSeasons).getChildAt(0)?.findViewById<RecyclerView>(R.id.rvEpisodes)?.getChildAt(1)
        }
        // Four 404s exhaust ExoPlayer's retries on episode 3103's index playlist. The app then
        // loads master.m3u8, as asserted below.
        server.failNext("e3103/index.m3u8", 404, 4) // the next episode plays from its fallback, from its own start
        val p = play(intent)
        val a = p.get()
        assertEquals("قسمت 2", a.text(R.id.txtPlayerTitle))
        awaitPlaying(a)
        run(6_000)
        a.findViewById<View>(R.id.btnNextEpisode).performClick()
        run(100)
        assertEquals("قسمت 3", a.text(R.id.txtPlayerTitle))
        // Starting from 20 s and playing 6 s saves about 26 to 28 s when next is clicked.
        assertTrue(history.getSavedPosition("3102") in 26_000..28_000)
        awaitPlaying(a)
        assertTrue(server.requests().contains("GET /media/e3103/master.m3u8"))
        run(6_000)
        a.findViewById<View>(R.id.btnPrevEpisode).performClick()
        run(100)
        assertEquals("قسمت 2", a.text(R.id.txtPlayerTitle))
        val third = history.getSavedPosition("3103")
        // The episode's position is also stored under the series id "3".
        assertTrue("saved $third", third in 6_000..8_000 && history.getSavedPosition("3") == third)
        leave(p)
        // The server's progress is kept under the series id.
        assertTrue(serverProgress(3) in 6_000L..8_000L)
    }

    @Test
    fun aLinklessEpisodeIsSkippedWithoutShiftingTitlesOrHistoryKeys() {
        fun url(e: Int) = server.baseUrl() + "media/e$e/index.m3u8"
        val intent = Intent(app, PlayerActivity::class.java).putExtra("VIDEO_URL", url(3103)).putExtra("VIDEO_ID", 3103)
            .putExtra("EXTRA_SERIES_ID", 3).putExtra("VIDEO_INDEX", 2) // as EpisodeAdapter builds it; episode 1 has no link
            .putStringArrayListExtra("VIDEO_PLAYLIST", arrayListOf("", url(3102), url(3103)))
            .putStringArrayListExtra("VIDEO_TITLES", arrayListOf("قسمت 1", "قسمت 2", "قسمت 3"))
            .putIntegerArrayListExtra("VIDEO_IDS", arrayListOf(3101, 3102, 3103))
        val p = play(intent)
        val a = p.get()
        assertEquals("قسمت 3", a.text(R.id.txtPlayerTitle))
        // First pass: previous goes from 3103 to 3102. Second pass: index 0 has no link, so the
        // title stays on 3102. Each pass saves the episode it left.
        for (left in listOf("3103", "3102")) {
            awaitPlaying(a)
            run(6_000)
            a.findViewById<View>(R.id.btnPrevEpisode).performClick()
            run(100)
            assertEquals("قسمت 2", a.text(R.id.txtPlayerTitle))
            assertTrue(history.getSavedPosition(left) in 6_000..8_000)
        }
        // 3101 was never played, so nothing is stored under its id.
        assertEquals(0L, history.getSavedPosition("3101"))
        leave(p)
    }

    @Test
    fun musicPlaylistStartsAtTheClickedTrackAndKeepsNoHistory() {
        logIn()
        val posts = historyPosts()
        // The second row of the music post's list is the track that is clicked.
        val intent = clickInDetail(5) { d -> d.findViewById<RecyclerView>(R.id.rvSeasons).getChildAt(1) }
        val p = play(intent)
        val a = p.get()
        assertEquals("نسیم", a.text(R.id.txtPlayerTitle))
        awaitPlaying(a)
        a.findViewById<View>(R.id.btnNextEpisode).performClick()
        run(100)
        assertEquals("طلوع", a.text(R.id.txtPlayerTitle))
        a.findViewById<View>(R.id.btnPrevEpisode).performClick()
        // Two previous clicks go one track before the clicked one. That is the track served only
        // as a download.
        a.findViewById<View>(R.id.btnPrevEpisode).performClick()
        run(100)
        assertEquals("شب آرام", a.text(R.id.txtPlayerTitle)) // the track served only as a download
        awaitPlaying(a)
        run(6_000)
        leave(p)
        // Music writes nothing to the local USER_HISTORY preferences.
        assertTrue(app.getSharedPreferences("USER_HISTORY", 0).all.isEmpty())
        // The 500 ms gives any late history POST time to arrive before the counts are compared.
        run(500)
        assertEquals(posts, historyPosts())
    }

    @Test
    fun ioFailuresMoveToTheNextCandidateAndOnlyTheLastOneIsShown() {
        fun movie(url: String) = Intent(app, PlayerActivity::class.java).putExtra("VIDEO_URL", url)
            .putExtra("VIDEO_ID", 1).putExtra("EXTRA_TITLE", "گذرگاه شب")
        // ExoPlayer itself retries a load 3 times; the 4th failure reaches the app.
        server.failNext("p1/index.m3u8", 404, 4)
        var p = play(movie(server.baseUrl() + "media/p1/index.m3u8"))
        awaitPlaying(p.get())
        // The fallback to master.m3u8 played, so the status text stays hidden.
        assertTrue(server.requests().contains("GET /media/p1/master.m3u8"))
        assertEquals(View.GONE, p.get().findViewById<View>(R.id.txtPlayerStatus).visibility)
        leave(p)
        server.failNext("p2/movie.mp3", 404, 4) // a plain file has no alternative
        p = play(movie(server.baseUrl() + "media/p2/movie.mp3"))
        val status = p.get().findViewById<TextView>(R.id.txtPlayerStatus)
        val deadline = System.currentTimeMillis() + 15_000
        // Waits up to 15 s of wall-clock time for the status to appear. The toast and the status
        // text below both carry the error code name.
        while (!status.isShown && System.currentTimeMillis() < deadline) run(50)
        assertEquals("پخش این لینک ممکن نشد (ERROR_CODE_IO_BAD_HTTP_STATUS)", ShadowToast.getTextOfLatestToast())
        assertTrue(status.text.contains("ERROR_CODE_IO_BAD_HTTP_STATUS"))
        leave(p)
        // A blank URL shows a toast and finishes at once, without loading anything.
        p = play(movie(" "))
        assertEquals("لینک موجود نیست", ShadowToast.getTextOfLatestToast())
        assertTrue(p.get().isFinishing)
    }

    private companion object {
        /**
         * One account name is used both to sign in and to read the stub's user record.
         */
        const val USER = "player_tv"
    }
}
