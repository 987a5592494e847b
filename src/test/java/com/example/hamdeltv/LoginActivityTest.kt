/*
 * Exercises LoginActivity against the stub server: password sign-in, SMS code sign-in, the
 * forgot-password QR, the hand-off at the device limit, and the error messages. Property
 * initialisers run in order, so the server is pointed at and the device id is set before the
 * activity is built. Clicks go through toastOf() or assertDeviceLimit(), which wait until the
 * request has finished and the buttons are usable again. A successful sign-in is checked by
 * assertSignedInAsDemo() through the toast, the next activity, the saved session, the API client's
 * token and the device the server recorded.
 */
package com.example.hamdeltv

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val server = StubBackend.pointAppAtServer()
    init { // a real device always has one; Robolectric leaves it unset
        // The server records this id for each sign-in, and assertSignedInAsDemo looks it up.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "auth-test-tv")
    }
    private val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun type(id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    /** Clicks the view and returns the toast it leads to, once the screen is idle again. */
    private fun toastOf(id: Int): String? {
        // Clearing old toasts first keeps an earlier message from satisfying the wait below.
        ShadowToast.reset()
        a.findViewById<View>(id).performClick()
        // The wait ends once a toast is shown, the spinner is hidden, and either the screen is
        // finishing or all three buttons are enabled again. Its result is ignored, so after a
        // timeout this returns whatever toast exists, possibly null.
        StubBackend.idleUntil {
            ShadowToast.getTextOfLatestToast() != null && a.progressLogin.visibility == View.GONE &&
                (a.isFinishing || a.btnLogin.isEnabled && a.btnSendOtp.isEnabled && a.btnVerifyOtp.isEnabled)
        }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun assertOpened(cls: Class<*>): Intent {
        val next = shadowOf(a).nextStartedActivity
        assertEquals(cls.name, next?.component?.className)
        return next
    }

    private fun assertSignedInAsDemo() {
        val name = "کاربر نمونه"
        assertEquals("خوش آمدید $name", ShadowToast.getTextOfLatestToast())
        val next = assertOpened(MainActivity::class.java)
        // After sign-in, the main screen is started with CLEAR_TASK and this screen finishes.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && a.isFinishing)
        val session = SessionManager(a)
        assertTrue(session.isLoggedIn() && session.getRefreshToken() != null)
        // The API client's in-memory token must match the stored one, so later requests use the
        // new session.
        assertEquals(session.getToken(), ApiClient.userToken)
        assertEquals(name, session.getUserName())
        // single() fails unless the demo user has exactly one device with this id. That device's
        // name ends with a space and Build.MODEL.
        val device = server.user("demo").getAsJsonArray("devices").map { it.asJsonObject }.single { it["device_id"].asString == "auth-test-tv" }
        assertTrue(device["device_name"].asString.endsWith(" " + Build.MODEL))
    }

    private fun sendCode(mobile: String): String? {
        type(R.id.login_mobile, mobile)
        return toastOf(R.id.btnSendOtp)
    }

    @Test
    fun passwordLoginSavesSessionAndOpensMain() {
        a.findViewById<View>(R.id.btnTabPassword).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutPasswordForm).visibility)
        type(R.id.etUsername, "demo")
        // With only a username filled in, the form shows the prompt toast.
        assertEquals("لطفا نام کاربری و رمز را وارد کنید", toastOf(R.id.btnLogin))
        type(R.id.etPassword, "wrong")
        assertEquals("نام کاربری یا رمز عبور اشتباه است", toastOf(R.id.btnLogin))
        assertTrue(a.btnLogin.isEnabled && !SessionManager(a).isLoggedIn())
        // Spaces around the password are trimmed before it is sent.
        type(R.id.etPassword, " demo1234 ")
        toastOf(R.id.btnLogin)
        assertSignedInAsDemo()
    }

    @Test
    fun mobileOtpLoginWithPersianDigitsOpensMain() {
        // Seven digits fail the rule of 11 digits starting with 09.
        assertEquals("شماره موبایل باید ۱۱ رقم و با 09 شروع شود", sendCode("0912000"))
        // Persian digits are accepted, and the toast shows the number in ASCII digits.
        assertEquals("کد به 09120000001 پیامک شد", sendCode("۰۹۱۲۰۰۰۰۰۰۱"))
        assertEquals(View.VISIBLE, a.etOtpCode.visibility)
        assertEquals(View.VISIBLE, a.btnVerifyOtp.visibility)
        // A two-digit code is refused as invalid.
        type(R.id.login_otp_code, "12")
        assertEquals("کد تایید معتبر نیست", toastOf(R.id.btnVerifyOtp))
        // Each ASCII digit c of the real code becomes the Persian digit '۰' + (c - '0'), so '3'
        // becomes '۳'. The screen must convert the code back before verifying it.
        type(R.id.login_otp_code, server.lastOtp("09120000001").map { '۰' + (it - '0') }.joinToString(""))
        toastOf(R.id.btnVerifyOtp)
        assertSignedInAsDemo()
    }

    @Test
    fun forgotPasswordShowsQrOfResetPage() {
        Glide.with(a).pauseRequests() // the QR image comes from an outside service: keep it from being fetched
        a.findViewById<View>(R.id.btnForgotPassword).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val box = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("اسکن برای بازیابی رمز عبور", (box.getChildAt(1) as TextView).text)
        val request = (box.getChildAt(0) as ImageView).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        // Glide keeps the pending request in the image's tag. Its text names the model, which the
        // regex takes up to the next comma.
        val model = Regex("model=([^,]*),").find(request.toString())?.groupValues?.get(1)
        assertEquals("https://api.qrserver.com/v1/create-qr-code/?size=500x500&data=${server.baseUrl()}playstore/reset-pass/", model)
    }

    /** Clicks the view; the screen must open device management with the name typed and the password or OTP mark. */
    private fun assertDeviceLimit(id: Int, user: String, pass: String) {
        ShadowToast.reset()
        a.findViewById<View>(id).performClick()
        // Waits until an activity has been started and both buttons are enabled again.
        StubBackend.idleUntil { shadowOf(a).peekNextStartedActivity() != null && a.btnLogin.isEnabled && a.btnVerifyOtp.isEnabled }
        val next = assertOpened(DeviceManagementActivity::class.java)
        // PASS carries the typed password, or otp_login after a code sign-in.
        assertEquals(user to pass, next.getStringExtra("USER") to next.getStringExtra("PASS"))
        assertNull(ShadowToast.getTextOfLatestToast())
        // The refusal saves no session and keeps the login screen open.
        assertFalse(SessionManager(a).isLoggedIn() || a.isFinishing)
    }

    @Test
    fun deviceLimitOpensDeviceManagementInsteadOfSigningIn() {
        assertEquals("کد به 09120000003 پیامک شد", sendCode("09120000003"))
        // The stub server answers this number with the device limit.
        type(R.id.login_otp_code, server.lastOtp("09120000003"))
        assertDeviceLimit(R.id.btnVerifyOtp, "09120000003", "otp_login")
        a.findViewById<View>(R.id.btnTabPassword).performClick()
        type(R.id.etUsername, "full")
        type(R.id.etPassword, "full1234")
        assertDeviceLimit(R.id.btnLogin, "full", "full1234")
        // The refused sign-in added no device, so the user still has three.
        assertEquals(3, server.user("full").getAsJsonArray("devices").size())
    }

    @Test
    fun otpAndPasswordErrorsShowTheirMessages() {
        // Requests sent so far; the invalid number below must not add one.
        val asked = server.requests().size
        assertEquals("شماره موبایل باید ۱۱ رقم و با 09 شروع شود", sendCode("19120000001"))
        assertEquals(asked, server.requests().size)
        // The next send fails with 503. The button must be usable again for the retry that
        // follows.
        server.failNext("auth/otp/send", 503, 1)
        assertEquals("خطای سرور: کد 503", sendCode("09120000001"))
        assertTrue(a.btnSendOtp.isEnabled)
        assertEquals("کد به 09120000001 پیامک شد", sendCode("09120000001"))
        // Uses "00000" unless that happens to be the real code, in which case "11111", so the code
        // sent is always wrong.
        type(R.id.login_otp_code, "00000".takeIf { it != server.lastOtp("09120000001") } ?: "11111")
        assertEquals("کد تایید اشتباه است یا منقضی شده", toastOf(R.id.btnVerifyOtp))
        server.failNext("auth/otp/verify", 500, 1)
        type(R.id.login_otp_code, server.lastOtp("09120000001"))
        // Even after a server error, verify stays enabled and no session is saved.
        assertEquals("خطای سرور (کد 500)؛ دوباره تلاش کنید", toastOf(R.id.btnVerifyOtp))
        assertTrue(a.btnVerifyOtp.isEnabled && !SessionManager(a).isLoggedIn())
        server.failNext("auth/otp/verify", 200, 1) // answered, but with no token
        assertEquals("خطا در دریافت توکن", toastOf(R.id.btnVerifyOtp))
        assertTrue(a.btnVerifyOtp.isEnabled && !SessionManager(a).isLoggedIn())

        a.findViewById<View>(R.id.btnTabPassword).performClick()
        type(R.id.etUsername, "demo")
        type(R.id.etPassword, "demo1234")
        server.failNext("auth/token", 500, 1)
        // The password path reports HTTP errors with a different prefix from the code path.
        assertTrue(toastOf(R.id.btnLogin)!!.startsWith("خطا در اتصال: HTTP 500"))
        assertTrue(a.btnLogin.isEnabled && !SessionManager(a).isLoggedIn())
    }
}
