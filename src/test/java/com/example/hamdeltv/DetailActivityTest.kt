/*
 * Drives DetailActivity in a landscape TV configuration against the stub server. It covers post
 * details and their links onward, favourites, comments, and what the play area offers to
 * signed-out, unpaid and paid sessions. open() waits until the post's description is filled; lists
 * loaded by separate requests are then awaited with StubBackend.idleUntil. The screen reads the
 * session at click time, so an open screen behaves differently after logIn() without being
 * rebuilt. Server-side effects are checked through the server's request log and user record.
 */
package com.example.hamdeltv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class DetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubBackend.pointAppAtServer()
    }

    /** Opens the screen with the intent MovieAdapter builds and waits for the post's text. */
    private fun open(id: Int): DetailActivity {
        // The title asserted later comes from the loaded post, not from EXTRA_TITLE.
        val intent = Intent(app, DetailActivity::class.java).putExtra("EXTRA_ID", id).putExtra("EXTRA_TITLE", "…")
        // setup() takes the activity through create, start and resume.
        val a = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        assertTrue(StubBackend.idleUntil { text(a, R.id.txtDescription).isNotEmpty() })
        return a
    }

    /**
     * Returns the session token, which the QR test expects inside the plans link.
     */
    private fun logIn(): String = StubBackend.signIn(USER, "detail-tv")

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun rv(a: Activity, id: Int) = a.findViewById<RecyclerView>(id)
    private fun RecyclerView.count() = adapter?.itemCount ?: 0
    /**
     * A row has no view holder until the RecyclerView has laid it out, so this waits first. If the
     * holder never appears, the !! throws.
     */
    private fun RecyclerView.row(i: Int): View {
        StubBackend.idleUntil { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun RecyclerView.rowText(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
    /**
     * Takes the intent off the shadow's queue, so a second call sees only activities started
     * later.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity ?: error("nothing started")
    /**
     * Counts writes to the favourites endpoint, meaning any method other than GET. Each log entry
     * begins with its HTTP method.
     */
    private fun favChanges() = server.requests().count { !it.startsWith("GET") && it.contains("interactions/favorites") }
    /**
     * Favourite post ids, in the order the server's user record keeps them.
     */
    private fun favIds() = server.user(USER)!!.getAsJsonArray("favorites").map { it.asJsonObject.get("media_id").asInt }

    @Test
    fun movieDetailsShowTheWholePostAndLeadOn() {
        val a = open(1)
        assertEquals("گذرگاه شب", text(a, R.id.txtTitleDetail))
        assertTrue(text(a, R.id.txtDescription).startsWith("یک راننده‌ی شب"))
        assertEquals("سال: 2021", text(a, R.id.txtYear))
        assertEquals("مدت: 118 دقیقه", text(a, R.id.txtTime))
        assertEquals("7.4", text(a, R.id.txtImdb))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.txtBadgeDub).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.txtBadgeSub).visibility)
        // The post names its director by id only.
        assertTrue(StubBackend.idleUntil { text(a, R.id.txtDirector) == "کارگردان: Laura Stone" })

        val genres = rv(a, R.id.rvDetailGenres)
        assertTrue(StubBackend.idleUntil { genres.count() == 2 })
        assertEquals("علمی تخیلی", genres.rowText(1, R.id.txtGenreName))
        // A genre click opens ArchiveActivity filtered by that genre's id.
        genres.row(0).findViewById<View>(R.id.txtGenreName).performClick()
        val archive = started(a)
        assertEquals(ArchiveActivity::class.java.name, archive.component?.className)
        assertEquals(1, archive.getIntExtra("EXTRA_GENRE_ID", 0))

        val similar = rv(a, R.id.rvSimilar)
        // The genre's ten newest posts, less this one.
        assertTrue(StubBackend.idleUntil { similar.count() == 9 })
        assertTrue(StubBackend.idleUntil { a.findViewById<View>(R.id.txtNoComments).visibility == View.VISIBLE })

        val actors = rv(a, R.id.rvActors)
        assertTrue(StubBackend.idleUntil { actors.count() == 2 })
        assertEquals("Emma Lane", actors.rowText(1, R.id.txtActorName))
        // An actor click opens an overlay inside this screen with the actor's works, not a new
        // activity.
        actors.row(0).performClick()
        assertEquals("آثار Daniel Hart", text(a, R.id.txtOverlayTitle))
        assertTrue(StubBackend.idleUntil { rv(a, R.id.rvOverlayGrid).count() == 9 })
        // Back closes the overlay first, and the activity must stay open.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, a.findViewById<View>(R.id.overlayContainer).visibility)
        assertFalse(a.isFinishing)

        // Not signed in: the play button leads to the login screen.
        assertEquals("ورود به حساب", text(a, R.id.txtPlayText))
        a.btnPlay.performClick()
        assertEquals(LoginActivity::class.java.name, started(a).component?.className)
    }

    @Test
    fun favouriteToggleFlipsLocallyAndOnTheServer() {
        // Signed out, the star flips on this device only.
        val local = open(7)
        // Signed out, the toast and the remove label appear at once.
        local.findViewById<View>(R.id.btnFavContainer).performClick()
        assertEquals("به علاقه‌مندی‌ها اضافه شد", ShadowToast.getTextOfLatestToast())
        assertEquals("حذف", text(local, R.id.txtFavLabel))
        // Favourite writes seen so far, so the check at the end counts only writes made after
        // sign-in.
        val before = favChanges()

        logIn()
        for (id in listOf(1, 2)) open(id).findViewById<View>(R.id.btnFavContainer).performClick()
        // Adding 1 and then 2 gives [2, 1], with the newest first. Post 7, starred while signed
        // out, does not reach the server.
        assertTrue(StubBackend.idleUntil { favIds() == listOf(2, 1) })
        val second = open(2)
        // A newly opened screen for post 2 takes its starred state from the server.
        assertEquals("حذف", text(second, R.id.txtFavLabel))
        second.findViewById<View>(R.id.btnFavContainer).performClick()
        assertEquals("از علاقه‌مندی‌ها حذف شد", ShadowToast.getTextOfLatestToast())
        assertEquals("افزودن به علاقه مندی", text(second, R.id.txtFavLabel))
        assertTrue(StubBackend.idleUntil { favIds() == listOf(1) })
        // Exactly three writes: two adds and one removal.
        assertEquals(before + 3, favChanges())

        // The home screen now starts with the favourites row. layoutRows alternates a title
        // TextView and its RecyclerView.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rows = home.findViewById<LinearLayout>(R.id.layoutRows)
        assertTrue(StubBackend.idleUntil { rows.childCount > 1 })
        assertEquals("علاقه‌مندی‌ها", (rows.getChildAt(0) as TextView).text.toString())
        assertEquals(2, (rows.getChildAt(1) as RecyclerView).count()) // the favourite and the end card
    }

    @Test
    fun commentsAreListedAndAddedBySignedInUsers() {
        val a = open(2)
        val list = rv(a, R.id.rvComments)
        assertTrue(StubBackend.idleUntil { list.count() > 0 })
        // The seeded comment is found by its body rather than by its position in the list.
        val seeded = (0 until list.count()).first { list.rowText(it, R.id.txtCommentBody) == "فیلم بسیار زیبایی بود." }
        assertEquals("کاربر نمونه", list.rowText(seeded, R.id.txtCommentAuthor))
        assertEquals("2024-06-06", list.rowText(seeded, R.id.txtCommentDate))

        val add = a.findViewById<View>(R.id.btnAddCommentContainer)
        // Signed out, the add button only shows a toast and opens no dialog.
        add.performClick()
        assertEquals("برای ثبت نظر باید وارد شوید", ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowDialog.getLatestDialog())

        logIn()
        // The same screen now opens the dialog, because the session is read at click time.
        add.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val submit = dialog.findViewById<View>(R.id.btnSubmitComment)
        // Text made only of spaces is refused, and the dialog stays open for another try.
        dialog.findViewById<EditText>(R.id.etCommentContent).setText("   ")
        submit.performClick()
        assertEquals("متن نظر نمی‌تواند خالی باشد", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        // The server stores exactly one comment for post 2, with the surrounding spaces trimmed
        // away.
        dialog.findViewById<EditText>(R.id.etCommentContent).setText(" بازی‌ها عالی بود ")
        submit.performClick()
        assertTrue(StubBackend.idleUntil { !dialog.isShowing })
        assertEquals("نظر شما ثبت شد و پس از تایید نمایش داده می‌شود", ShadowToast.getTextOfLatestToast())
        val mine = server.user(USER)!!.getAsJsonArray("comments").map { it.asJsonObject }
            .filter { it.get("post_id").asInt == 2 }.map { it.get("content").asString }
        assertEquals(listOf("بازی‌ها عالی بود"), mine)
    }

    @Test
    fun signedInButUnpaidPlayButtonShowsThePlansQr() {
        // Signed in without a subscription, the button shows the buy label, and a click opens a
        // dialog instead of another activity.
        val token = logIn()
        val a = open(1)
        assertEquals("خرید اشتراک", text(a, R.id.txtPlayText))
        a.btnPlay.performClick()
        assertEquals(null, shadowOf(a).nextStartedActivity)
        // The dialog's root holds the QR image at index 0 and its caption at index 1.
        val box = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("برای خرید اشتراک اسکن کنید", (box.getChildAt(1) as TextView).text.toString())
        // Glide keeps the pending request in the image's tag. Its text contains the QR data, which
        // must carry the stub server's plans page and the session token.
        val qr = (box.getChildAt(0) as ImageView).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()
        assertTrue(qr, qr.contains("data=${server.baseUrl()}playstore/plans?app_token=$token"))
    }

    @Test
    fun paidSessionListsSeasonsAndTracksInsteadOfThePlayButton() {
        SessionManager(app).saveVipStatus(true, 30) // the billing stand-in never says paid
        val series = open(3)
        // A paid session replaces the play button with the season list, and each season row nests
        // its own episode list.
        assertEquals(View.GONE, series.btnPlay.visibility)
        val seasons = rv(series, R.id.rvSeasons)
        assertEquals(listOf("فصل 1", "فصل 2"), (0..1).map { seasons.rowText(it, R.id.txtSeasonName) })
        assertEquals(3, seasons.row(0).findViewById<RecyclerView>(R.id.rvEpisodes).count())

        val music = open(5)
        // A music post hides the year, director and play button, and lists its tracks as episode
        // rows in rvSeasons.
        for (id in listOf(R.id.txtYear, R.id.txtDirector, R.id.btnPlay)) assertEquals(View.GONE, music.findViewById<View>(id).visibility)
        val tracks = rv(music, R.id.rvSeasons)
        assertEquals(listOf("شب آرام", "نسیم", "طلوع"), (0..2).map { tracks.rowText(it, R.id.txtEpisodeTitle) })
    }

    @Test
    fun unpaidSessionGetsNoEpisodesOrTracksAndFailedLoadOffersRetry() {
        val series = open(3)
        // Unpaid, the series hides its season list and offers sign-in instead.
        assertEquals(View.GONE, rv(series, R.id.rvSeasons).visibility)
        assertEquals("ورود به حساب", text(series, R.id.txtPlayText))
        val music = open(5)
        // The music tracks are still listed, but a click on one sends a signed-out user to the
        // login screen.
        rv(music, R.id.rvSeasons).row(1).performClick()
        assertEquals(LoginActivity::class.java.name, started(music).component?.className)

        // Only the next request for post 4 fails. open() still returns, so the failure state fills
        // the description as well.
        server.failNext("catalog/posts/4/", 500, 1)
        val a = open(4)
        assertEquals("خطا در دریافت اطلاعات", text(a, R.id.txtTitleDetail))
        assertEquals("تلاش دوباره", text(a, R.id.txtPlayText))
        // The retry button reloads the post, after which the screen shows the normal signed-out
        // label and resolves the director.
        a.btnPlay.performClick()
        assertTrue(StubBackend.idleUntil { text(a, R.id.txtTitleDetail) == "زندگی در کویر" })
        assertEquals("ورود به حساب", text(a, R.id.txtPlayText))
        assertTrue(StubBackend.idleUntil { text(a, R.id.txtDirector) == "کارگردان: کاوه سپهر" })
    }

    private companion object {
        const val USER = "detailfan"
    }
}
