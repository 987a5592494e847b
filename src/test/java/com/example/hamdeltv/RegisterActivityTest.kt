/*
 * Exercises RegisterActivity's email sign-up and mobile OTP sign-up against StubServer, covering
 * validation, server errors and the path to device management. The activity under test is opened
 * from the login screen's register button, so it gets the same intent the app builds. toastOf
 * clicks a button and idles until the request is fully handled: a toast is shown, the progress bar
 * is hidden, and either the screen is finishing or its three action buttons are enabled again.
 * Results are checked through toasts, started intents, SessionManager and the stub's stored user
 * records.
 */
package com.example.hamdeltv

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    /**
     * Initializers run in declaration order, so the server is set and ANDROID_ID is written before
     * the activity below is built.
     */
    private val server = StubBackend.pointAppAtServer()
    init { // a real device always has one; Robolectric leaves it unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "auth-test-tv")
    }

    /** Opened the way the user opens it: the register link on the login screen. */
    private val a: RegisterActivity = run {
        // setup() gives the login screen a resumed state with its register button in place.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btnRegister).performClick()
        Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun type(id: Int, text: String) = v<EditText>(id).setText(text)

    /** Clicks the view and returns the toast it leads to, once the screen is idle again. */
    private fun toastOf(id: Int): String? {
        // The reset keeps a toast from an earlier click from satisfying the wait.
        ShadowToast.reset()
        v<View>(id).performClick()
        // The idle result is not asserted, so after a timeout the latest toast, possibly null, is
        // returned.
        StubBackend.idleUntil {
            ShadowToast.getTextOfLatestToast() != null && v<View>(R.id.progressRegister).visibility == View.GONE &&
                (a.isFinishing || listOf(R.id.btnSendOtp, R.id.btnVerifyOtp, R.id.reg_btn_submit).all { v<View>(it).isEnabled })
        }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun sendCode(mobile: String): String? {
        type(R.id.reg_mobile, mobile)
        return toastOf(R.id.btnSendOtp)
    }

    @Test
    fun emailRegisterNeedsAllFieldsThenReturnsToLogin() {
        v<View>(R.id.btnTabEmail).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.layoutEmailForm).visibility)
        type(R.id.reg_username, "auth_new")
        type(R.id.reg_password, "pw12345")
        // The email field is still empty, so validation stops before any request is sent.
        assertEquals("لطفاً تمامی موارد را وارد کنید", toastOf(R.id.reg_btn_submit))
        type(R.id.reg_email, "demo@example.com")
        // The stub already has this email, so the server refuses it and the screen stays open.
        assertEquals("این نام کاربری یا ایمیل قبلاً ثبت شده است", toastOf(R.id.reg_btn_submit))
        assertFalse(a.isFinishing)
        type(R.id.reg_email, "auth_new@example.com")
        assertEquals("ثبت‌نام با ایمیل موفقیت‌آمیز بود. لطفاً وارد شوید.", toastOf(R.id.reg_btn_submit))
        assertTrue(a.isFinishing)
        // Success only finishes the screen, which returns to login without starting another
        // activity.
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("auth_new@example.com", server.user("auth_new").get("email").asString)
    }

    @Test
    fun mobileRegisterWithOtpSignsInTheNewUser() {
        // Persian digits are read as ASCII, as the second toast shows. Seven digits fail the
        // 11-digit rule.
        assertEquals("شماره موبایل باید ۱۱ رقم و با 09 شروع شود", sendCode("۰۹۱۲۷۷۷"))
        assertEquals("کد به 09127770001 پیامک شد", sendCode("۰۹۱۲۷۷۷۰۰۰۱"))
        assertEquals(View.VISIBLE, v<View>(R.id.reg_otp_code).visibility)
        type(R.id.reg_otp_code, "123")
        assertEquals("کد تایید معتبر نیست", toastOf(R.id.btnVerifyOtp))
        // lastOtp returns the code the stub issued for this number.
        type(R.id.reg_otp_code, server.lastOtp("09127770001"))
        assertEquals("خوش آمدید 09127770001", toastOf(R.id.btnVerifyOtp))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        // CLEAR_TASK ensures back cannot return to registration.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && a.isFinishing)
        val session = SessionManager(a)
        assertEquals(session.getToken(), ApiClient.userToken)
        assertTrue(session.isLoggedIn() && session.getRefreshToken() != null)
        assertEquals("09127770001", server.user("09127770001").get("mobile").asString)
    }

    @Test
    fun mobileRegisterErrorsAndDeviceLimit() {
        server.failNext("auth/otp/send", 503, 1)
        assertEquals("خطای سرور: کد 503", sendCode("09120000003"))
        assertEquals("کد به 09120000003 پیامک شد", sendCode("09120000003"))
        // Picks a code that surely differs from the real one.
        type(R.id.reg_otp_code, if (server.lastOtp("09120000003") == "00000") "11111" else "00000")
        assertEquals("کد تایید اشتباه است یا منقضی شده", toastOf(R.id.btnVerifyOtp))
        type(R.id.reg_otp_code, server.lastOtp("09120000003"))
        // A 200 reply without a token shows the token error and re-enables verify so the user can
        // retry.
        server.failNext("auth/otp/verify", 200, 1) // answered, but with no token
        assertEquals("خطا در دریافت توکن", toastOf(R.id.btnVerifyOtp))
        assertTrue(v<View>(R.id.btnVerifyOtp).isEnabled)
        ShadowToast.reset()
        v<View>(R.id.btnVerifyOtp).performClick()
        // This verify uses the real code. The wait ends when an activity start is pending, and
        // peek leaves it in place for the read below.
        StubBackend.idleUntil { shadowOf(a).peekNextStartedActivity() != null && v<View>(R.id.btnVerifyOtp).isEnabled }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DeviceManagementActivity::class.java.name, next?.component?.className)
        // The mobile number is passed as USER, and "otp_login" is passed as PASS.
        assertEquals("09120000003" to "otp_login", next.getStringExtra("USER") to next.getStringExtra("PASS"))
        assertNull(ShadowToast.getTextOfLatestToast())
        // No session is saved and the screen stays open, so returning from device management comes
        // back here.
        assertFalse(SessionManager(a).isLoggedIn() || a.isFinishing)
    }
}
