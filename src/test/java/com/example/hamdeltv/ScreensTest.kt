/*
 * Exercises the genres, archive, profile, device management and history screens under Robolectric
 * against StubServer. Accounts are created and logged in directly through the app's ApiService,
 * and keep() stores a login the way a completed sign-in does, so screens start signed in when a
 * test needs it. server.failNext injects one-off failures to check error texts and retries, and
 * server.requests() shows which pages were fetched. waitFor idles the app until a condition holds,
 * failing with "timed out" if it never does.
 */
package com.example.hamdeltv

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import retrofit2.HttpException

/** Jobs 5, 6, 14, 15, 16: genres, archive, profile, device management and history screens against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubBackend.pointAppAtServer()
    /**
     * This is a getter, so every use asks ApiClient for the service again.
     */
    private val api get() = ApiClient.getService(app)

    init { // Robolectric leaves ANDROID_ID unset; a real device always has one (DeviceManagementActivity reads it).
        // Written in init, which runs after app and server are set, since initializers run in
        // declaration order.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "screens-tv")
    }

    private fun <A : Activity> start(cls: Class<A>, intent: Intent = Intent()): ActivityController<A> =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup()

    private fun waitFor(cond: () -> Boolean) = assertTrue("timed out", StubBackend.idleUntil(done = cond))
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Returns null while the position is not laid out, so waiting on cell(i) != null waits for
     * layout.
     */
    private fun RecyclerView.cell(i: Int): View? = findViewHolderForAdapterPosition(i)?.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** A fresh server account signed in from each of [devices] (email registration, as RegisterActivity does). */
    private fun account(vararg devices: String): String {
        // nanoTime makes every call's name different, so accounts never clash on the server.
        val name = "scr${System.nanoTime()}"
        runBlocking { api.registerUser(RegisterRequest(name, "$name@example.com", PASS)) }
        // Each device logs in once, which registers it on the account.
        devices.forEach { login(name, it) }
        return name
    }

    private fun login(name: String, device: String) =
        runBlocking { api.loginUser(LoginRequest(name, PASS, device, "TV $device")) }

    /** The session as completeLogin keeps it. */
    private fun keep(r: LoginResponse): String {
        // The !! calls fail the test if the login reply lacks a token, name or email.
        SessionManager(app).saveUserSession(r.token!!, r.userDisplayName!!, r.userEmail!!, r.refresh)
        ApiClient.userToken = r.token
        return r.token!!
    }

    /**
     * Returns the device ids in the order the stub stores them.
     */
    private fun devicesOf(name: String) = server.user(name)!!.getAsJsonArray("devices").map { it.asJsonObject["device_id"].asString }

    @Test
    fun genresListShowsAllGenresFourARowWithCountsAndOpensOne() {
        // The first launch gets a 500, so a connection error toast is shown and the progress bar
        // is hidden.
        server.failNext("catalog/genres", 500, 1)
        val failed = start(GenresActivity::class.java).get()
        waitFor { toast() != null }
        assertEquals("خطا در اتصال به سرور", toast())
        assertEquals(View.GONE, failed.findViewById<View>(R.id.progressGenres).visibility)

        val a = start(GenresActivity::class.java).get()
        val rv = a.findViewById<RecyclerView>(R.id.rvGenres)
        // A laid-out cell 4 means the second row exists.
        waitFor { rv.cell(4) != null }
        assertEquals(6, rv.adapter!!.itemCount)
        // Cells 0 and 3 share a top and cell 4 sits lower, so each row holds four genres.
        assertEquals(rv.cell(0)!!.top, rv.cell(3)!!.top)
        assertTrue(rv.cell(4)!!.top > rv.cell(0)!!.top)
        assertEquals("اکشن", rv.cell(0)!!.text(R.id.txtGenreName))
        assertEquals("11 عنوان", rv.cell(0)!!.text(R.id.txtGenreCount))
        assertEquals("7 عنوان", rv.cell(1)!!.text(R.id.txtGenreCount))
        rv.cell(1)!!.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // Clicking the second genre opens the main screen with that genre's id 2 and its name.
        assertEquals(2, next.getIntExtra("OPEN_GENRE_ID", 0))
        assertEquals("درام", next.getStringExtra("OPEN_GENRE_NAME"))
    }

    @Test
    fun archivePagesTwentyAtATimeAndShowsEmptyAndErrorTexts() {
        val seen = server.requests().size
        val a = start(ArchiveActivity::class.java, Intent().putExtra("TYPE", ArchiveActivity.TYPE_CATEGORY)
            .putExtra("ID", 11).putExtra("TITLE", "فیلم خارجی")).get()
        val rv = a.findViewById<RecyclerView>(R.id.rvArchive)
        waitFor { rv.adapter!!.itemCount >= 20 }
        assertEquals("فیلم خارجی", a.text(R.id.txtPageTitle))
        rv.scrollToPosition(19)
        // The last item of the first page, 19, triggers the next page, and 26 items means it
        // brought 6.
        waitFor { rv.adapter!!.itemCount == 26 }
        val pages = server.requests().drop(seen).filter { it.contains("by-category/11/") }
        // There are exactly two page requests, and the second asks for count=20&offset=20.
        assertTrue(pages.toString(), pages.size == 2 && pages[1].endsWith("count=20&offset=20"))

        // Favorites with nobody signed in shows the empty text. With no TITLE extra, the title
        // falls back to the app name.
        val empty = start(ArchiveActivity::class.java, Intent().putExtra("TYPE", ArchiveActivity.TYPE_FAVORITES)).get()
        waitFor { empty.findViewById<View>(R.id.txtEmpty).visibility == View.VISIBLE }
        assertEquals("موردی یافت نشد", empty.text(R.id.txtEmpty))
        assertEquals(app.getString(R.string.app_name), empty.text(R.id.txtPageTitle))

        // Category 999 gets the error text, not the empty text, and the progress bar is hidden.
        val error = start(ArchiveActivity::class.java, Intent().putExtra("TYPE", ArchiveActivity.TYPE_CATEGORY).putExtra("ID", 999)).get()
        waitFor { error.findViewById<View>(R.id.txtEmpty).visibility == View.VISIBLE }
        assertEquals("خطا در دریافت اطلاعات", error.text(R.id.txtEmpty))
        assertEquals(View.GONE, error.findViewById<View>(R.id.progressArchive).visibility)
    }

    @Test
    fun profileShowsAccountExpiredVipDevicesSupportAndLogsOut() {
        // With no session the profile finishes at once.
        assertTrue(start(ProfileActivity::class.java).get().isFinishing)
        val name = account()
        // The login from screens-tv is the only device on the account, hence "1 of 3" below.
        keep(login(name, "screens-tv"))
        val p = start(ProfileActivity::class.java).get()
        waitFor { p.text(R.id.txtDeviceCount).isNotEmpty() && p.text(R.id.txtProfileStatus).isNotEmpty() }
        assertEquals(name, p.text(R.id.txtProfileName))
        assertEquals("$name@example.com", p.text(R.id.txtProfileEmail))
        assertEquals("تعداد دستگاه‌های متصل: 1 از 3", p.text(R.id.txtDeviceCount))
        assertEquals("اشتراک منقضی شده است", p.text(R.id.txtProfileStatus))
        val qr = p.findViewById<View>(R.id.imgQrCode)
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.lnrQrContainer).visibility)
        // Glide's tag on the view holds the request, whose text includes the QR image URL. Its
        // data= points at the server's plans page.
        assertTrue(qr.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString().contains("data=${server.baseUrl()}plans/"))

        p.findViewById<View>(R.id.btnSupport).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Logout clears the stored session and ApiClient.userToken, then restarts the main screen
        // with CLEAR_TASK.
        p.findViewById<View>(R.id.btnLogout).performClick()
        val next = shadowOf(p).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(SessionManager(app).isLoggedIn())
        assertNull(ApiClient.userToken)
        assertTrue(p.isFinishing)
    }

    @Test
    fun deviceManagementFromProfileRemovesADeviceAndReloadsTheList() {
        // screens-old logs in first, so it is listed before screens-tv.
        val name = account("screens-old")
        keep(login(name, "screens-tv"))
        val p = start(ProfileActivity::class.java).get()
        p.findViewById<View>(R.id.btnManageDevices).performClick()
        val d = Robolectric.buildActivity(DeviceManagementActivity::class.java, shadowOf(p).nextStartedActivity).setup().get()
        val rv = d.findViewById<RecyclerView>(R.id.rvDevices)
        waitFor { rv.cell(1) != null }
        assertEquals("مدیریت دستگاه‌های متصل", d.text(R.id.txtDeviceTitle))
        assertEquals(listOf("TV screens-old", "TV screens-tv"), (0..1).map { rv.cell(it)!!.text(R.id.txtDeviceName) })

        // One 500 on remove shows an error toast and leaves the list as it was. The second click
        // succeeds.
        server.failNext("devices/remove", 500, 1)
        rv.cell(0)!!.findViewById<View>(R.id.btnDeleteDevice).performClick()
        waitFor { toast() != null }
        assertTrue(toast()!!.startsWith("خطا در حذف"))
        rv.cell(0)!!.findViewById<View>(R.id.btnDeleteDevice).performClick()
        waitFor { rv.adapter!!.itemCount == 1 }
        assertEquals("دستگاه حذف شد", toast())
        // Only the old device is removed, and the current session stays signed in.
        assertEquals(listOf("screens-tv"), devicesOf(name))
        assertTrue(SessionManager(app).isLoggedIn())
    }

    @Test
    fun historyShowsLoginTextThenEmptyTextThenTheServerHistoryGrid() {
        val c = start(HistoryActivity::class.java)
        val h = c.get()
        val rv = h.findViewById<RecyclerView>(R.id.rvHistory)
        waitFor { h.text(R.id.txtHistoryEmpty).isNotEmpty() }
        // With nobody signed in, the empty text asks the user to log in.
        assertEquals("لطفا وارد حساب کاربری شوید", h.text(R.id.txtHistoryEmpty))

        val token = keep(login(account(), "screens-tv"))
        // Pausing and resuming makes the screen load again with the saved session.
        c.pause().resume()
        waitFor { h.text(R.id.txtHistoryEmpty) != "لطفا وارد حساب کاربری شوید" }
        assertEquals(h.getString(R.string.history_empty), h.text(R.id.txtHistoryEmpty))

        runBlocking {
            // Both entries go straight to the server. The next resume must show them from the
            // server's history.
            api.addToHistory("Bearer $token", AddHistoryRequest(2, progress = 60, duration = 600))
            api.addToHistory("Bearer $token", AddHistoryRequest(1, progress = 30, duration = 900))
        }
        c.pause().resume()
        waitFor { rv.cell(1) != null }
        assertEquals(2, rv.adapter!!.itemCount)
        // The grid has 4 columns, and the empty text is hidden once entries exist.
        assertEquals(4, (rv.layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.GONE, h.findViewById<View>(R.id.txtHistoryEmpty).visibility)
        assertEquals(listOf("گذرگاه شب", "خانه\u200cی باران"), (0..1).map { rv.cell(it)!!.text(R.id.txtTitle) })
    }

    @Test
    fun archiveReadsEachCallersExtrasAndToastsAFailedPage() {
        val seen = server.requests().size
        val a = start(ArchiveActivity::class.java, Intent().putExtra("TYPE", ArchiveActivity.TYPE_CATEGORY).putExtra("ID", 11)).get()
        val rv = a.findViewById<RecyclerView>(R.id.rvArchive)
        // Waits for exactly one full page of 20 before injecting the failure.
        waitFor { rv.adapter!!.itemCount == 20 }
        server.failNext("by-category/11", 500, 1)
        rv.scrollToPosition(19)
        waitFor { toast() != null }
        assertEquals("خطا در دریافت صفحه بعد", toast())
        // The failed page adds nothing and shows the next-page error toast.
        assertEquals(20, rv.adapter!!.itemCount)
        rv.scrollToPosition(0)
        waitFor { rv.cell(0) != null }
        // Scrolling away and back to the end asks for the same offset again.
        rv.scrollToPosition(19) // the failed page is asked for again
        waitFor { rv.adapter!!.itemCount > 20 }
        // Offsets 0, 20, 20 show the failed page was asked for again and was never skipped.
        assertEquals(listOf("0", "20", "20"), server.requests().drop(seen).filter { it.contains("by-category/11/") }.map { it.substringAfter("offset=") })

        // EXTRA_GENRE_ID with no TYPE opens a genre archive titled by EXTRA_TITLE.
        val genre = start(ArchiveActivity::class.java, Intent().putExtra("EXTRA_GENRE_ID", 3).putExtra("EXTRA_TITLE", "ژانر: کمدی")).get()
        waitFor { genre.findViewById<RecyclerView>(R.id.rvArchive).adapter!!.itemCount > 0 }
        assertEquals("ژانر: کمدی", genre.text(R.id.txtPageTitle))
        assertEquals(7, genre.findViewById<RecyclerView>(R.id.rvArchive).adapter!!.itemCount)

        // TYPE_POST_TYPE takes the post type from EXTRA_DATA, and the stub has two series.
        val series = start(ArchiveActivity::class.java, Intent().putExtra("TYPE", ArchiveActivity.TYPE_POST_TYPE)
            .putExtra("EXTRA_DATA", "series").putExtra("TITLE", "سریال")).get()
        waitFor { series.findViewById<RecyclerView>(R.id.rvArchive).adapter!!.itemCount > 0 }
        assertEquals(2, series.findViewById<RecyclerView>(R.id.rvArchive).adapter!!.itemCount)

        val token = keep(login(account(), "screens-tv"))
        // Two favorites are added through the API, so the favorites archive lists exactly two.
        runBlocking { listOf(4, 6).forEach { api.addToFavorites("Bearer $token", FavoriteRequest(it)) } }
        val favs = start(ArchiveActivity::class.java, Intent().putExtra("TYPE", ArchiveActivity.TYPE_FAVORITES)).get()
        waitFor { favs.findViewById<RecyclerView>(R.id.rvArchive).adapter!!.itemCount > 0 }
        assertEquals(2, favs.findViewById<RecyclerView>(R.id.rvArchive).adapter!!.itemCount)
    }

    @Test
    fun deviceManagementFromLoginRemovesADeviceAndSignsTheRefusedDeviceIn() {
        // Three devices fill the account.
        val name = account("screens-a", "screens-b", "screens-c")
        // Opened with these credentials before this device has tried to log in, the list request
        // fails, and the title still shows the capacity text.
        val early = start(DeviceManagementActivity::class.java, Intent().putExtra("USER", name).putExtra("PASS", PASS)).get()
        waitFor { toast() != null }
        assertTrue(toast()!!.startsWith("خطا در دریافت لیست"))
        assertEquals("ظرفیت حساب شما تکمیل است", early.text(R.id.txtDeviceTitle))

        // A fourth device is refused with HTTP 403.
        val refused = runCatching { login(name, "screens-tv") }.exceptionOrNull() as HttpException
        assertEquals(403, refused.code())
        val d = start(DeviceManagementActivity::class.java, Intent().putExtra("USER", name).putExtra("PASS", PASS)).get()
        val rv = d.findViewById<RecyclerView>(R.id.rvDevices)
        // After the refused login, the screen lists all three devices.
        waitFor { rv.cell(2) != null }
        // Removing the first device signs this device in and opens the main screen, with the
        // session and ApiClient token matching.
        rv.cell(0)!!.findViewById<View>(R.id.btnDeleteDevice).performClick()
        waitFor { shadowOf(d).peekNextStartedActivity() != null }
        val next = shadowOf(d).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(SessionManager(app).isLoggedIn())
        assertEquals(SessionManager(app).getToken(), ApiClient.userToken)
        // The first device is gone and screens-tv has been added at the end.
        assertEquals(listOf("screens-b", "screens-c", "screens-tv"), devicesOf(name))
    }

    @Test
    fun profileFallsBackWhenTheAccountCallsFail() {
        keep(login(account(), "screens-tv"))
        // 12 VIP days are stored on the device before the account calls fail.
        SessionManager(app).saveVipStatus(true, 12)
        // One 500 each on auth/me and vip-status makes the profile use its fallback texts.
        server.failNext("auth/me", 500, 1)
        server.failNext("vip-status", 500, 1)
        val p = start(ProfileActivity::class.java).get()
        waitFor { p.text(R.id.txtDeviceCount).isNotEmpty() && p.text(R.id.txtProfileStatus).isNotEmpty() }
        assertEquals("اطلاعات دستگاه در دسترس نیست", p.text(R.id.txtDeviceCount))
        // The status comes from the locally saved VIP days, and with an active status the QR
        // container is hidden.
        assertEquals("فعال (12 روز باقی‌مانده)", p.text(R.id.txtProfileStatus))
        assertEquals(View.GONE, p.findViewById<View>(R.id.lnrQrContainer).visibility)
    }

    private companion object {
        /**
         * One password serves both registration and every login in this class.
         */
        const val PASS = "screens123"
    }
}
