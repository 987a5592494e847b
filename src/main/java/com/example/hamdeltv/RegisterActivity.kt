/*
 * Registers a user on a TV-style screen in one of two ways: by a mobile number with a one-time SMS
 * code, or by username, email and password. onCreate binds the views, opens the mobile tab, wires
 * both flows and then walks the whole view tree to add remote-control focus effects. Each network
 * call runs on the IO dispatcher inside lifecycleScope and switches back to Main for UI work,
 * sharing one progress bar. A verified code saves the session, sets ApiClient.userToken and
 * replaces the task with MainActivity. A device-limit rejection opens DeviceManagementActivity
 * instead, and a successful email sign-up simply finishes this screen.
 */
package com.example.hamdeltv

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException

class RegisterActivity : AppCompatActivity() {

    // متغیرهای تب‌ها و جهش ورودی (Keyboard Focus)
    private lateinit var btnTabMobile: TextView
    private lateinit var btnTabEmail: TextView
    private lateinit var layoutMobile: LinearLayout
    private lateinit var layoutEmail: LinearLayout

    // ایمیل
    private lateinit var etUser: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPass: EditText
    private lateinit var btnSubmitEmail: Button

    // موبایل
    private lateinit var etMobile: EditText
    private lateinit var etOtpCode: EditText
    private lateinit var btnSendOtp: Button
    private lateinit var btnVerifyOtp: Button

    // اشتراکی
    private lateinit var progressRegister: ProgressBar
    /**
     * Records which tab switchTab last showed; it starts true because setupTabs opens the mobile
     * tab first.
     */
    private var isMobileMode = true 

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        initViews()
        setupTabs()
        setupMobileFlow()
        // This runs after setupTabs so the recursive walk sees listeners already in place. It
        // skips the two tab views so their own scale listener is not replaced.
        setupEmailFlow()

        // آماده‌سازی کل فرم برای کنترل با پلاک دسته (Remote Control)
        applyTvFocusToViews(findViewById<ViewGroup>(android.R.id.content))
    }

    private fun initViews() {
        btnTabMobile = findViewById(R.id.btnTabMobile)
        btnTabEmail = findViewById(R.id.btnTabEmail)
        layoutMobile = findViewById(R.id.layoutMobileForm)
        layoutEmail = findViewById(R.id.layoutEmailForm)
        progressRegister = findViewById(R.id.progressRegister)

        // موبایل
        etMobile = findViewById(R.id.reg_mobile)
        etOtpCode = findViewById(R.id.reg_otp_code)
        btnSendOtp = findViewById(R.id.btnSendOtp)
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp)

        // ایمیل
        etUser = findViewById(R.id.reg_username)
        etEmail = findViewById(R.id.reg_email)
        etPass = findViewById(R.id.reg_password)
        btnSubmitEmail = findViewById(R.id.reg_btn_submit)

        // پرش خودکار بین کادرهای ورودی با دکمه «بعدی» کیبورد
        val editTexts = listOf(etUser, etEmail, etPass)
        // Each field's IME "next" action moves focus to the following field: etUser goes to
        // etEmail, and etEmail goes to etPass. On etPass the guard fails and false is returned, so
        // the keyboard's default handling applies.
        for (i in editTexts.indices) {
            editTexts[i].setOnEditorActionListener { _, actionId, _ ->
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT && i < editTexts.size - 1) {
                    editTexts[i + 1].requestFocus()
                    true
                } else {
                    false
                }
            }
        }
    }

    private fun setupTabs() {
        // Called before the listeners are attached, so the screen always opens on the mobile form
        // with focus in etMobile.
        switchTab(isMobile = true)

        btnTabMobile.setOnClickListener { switchTab(isMobile = true) }
        btnTabEmail.setOnClickListener { switchTab(isMobile = false) }

        // One listener is shared by both tabs; it grows the focused tab to 110% and shrinks it
        // back over 150 ms when focus leaves.
        val tabFocusListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }
        btnTabMobile.setOnFocusChangeListener(tabFocusListener)
        btnTabEmail.setOnFocusChangeListener(tabFocusListener)
    }

    /**
     * Only one form is visible at a time; the hidden one is GONE so it takes no space. The active
     * tab is drawn at full opacity and the other at half. Focus moves to the first field of the
     * shown form so a remote can start typing at once.
     */
    private fun switchTab(isMobile: Boolean) {
        isMobileMode = isMobile
        if (isMobile) {
            layoutMobile.visibility = View.VISIBLE
            layoutEmail.visibility = View.GONE
            btnTabMobile.alpha = 1.0f
            btnTabEmail.alpha = 0.5f
            etMobile.requestFocus()
        } else {
            layoutMobile.visibility = View.GONE
            layoutEmail.visibility = View.VISIBLE
            btnTabMobile.alpha = 0.5f
            btnTabEmail.alpha = 1.0f
            etUser.requestFocus()
        }
    }

    // --- بخش منطق ثبت‌نام با موبایل (OTP) ---
    private fun setupMobileFlow() {
        btnSendOtp.setOnClickListener {
            // Persian digits are converted first, so "۰۹۱۲۳۴۵۶۷۸۹" becomes "09123456789", which is
            // 11 characters starting with "09" and passes. "9123456789" has only 10 characters and
            // is rejected before any request is made.
            val mobile = toEnglishDigits(etMobile.text.toString().trim())

            if (mobile.length != 11 || !mobile.startsWith("09")) {
                Toast.makeText(this, "شماره موبایل باید ۱۱ رقم و با 09 شروع شود", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            sendOtpCode(mobile)
        }

        btnVerifyOtp.setOnClickListener {
            val mobile = toEnglishDigits(etMobile.text.toString().trim())
            // The code only needs at least 5 characters; any longer string is sent as is. The
            // mobile number is read again from the field but is not checked a second time here.
            val code = toEnglishDigits(etOtpCode.text.toString().trim())

            if (code.length < 5) {
                Toast.makeText(this, "کد تایید معتبر نیست", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            verifyOtpCode(mobile, code)
        }
    }

    private fun sendOtpCode(mobile: String) {
        progressRegister.visibility = View.VISIBLE
        // Disabling the button blocks duplicate sends while the request is in flight; the finally
        // block turns it back on whatever the outcome.
        btnSendOtp.isEnabled = false

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val request = SendOtpRequest(mobile)
                val response = ApiClient.getService(this@RegisterActivity).sendOtp(request)

                // UI changes must run on Main, so the result is handled after switching back from
                // IO.
                withContext(Dispatchers.Main) {
                    progressRegister.visibility = View.GONE
                    if (response.status == "success") {
                        Toast.makeText(this@RegisterActivity, "کد به $mobile پیامک شد", Toast.LENGTH_SHORT).show()
                        
                        // نمایش فیلد و دکمه تایید
                        etOtpCode.visibility = View.VISIBLE
                        btnVerifyOtp.visibility = View.VISIBLE
                        btnSendOtp.text = "ارسال مجدد کد"
                        
                        // هدایت کنترل پلاک‌دار به فیلد کد
                        etOtpCode.requestFocus()
                    } else {
                        Toast.makeText(this@RegisterActivity, response.message ?: "خطا در ارسال پیامک", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: HttpException) {
                withContext(Dispatchers.Main) {
                    progressRegister.visibility = View.GONE
                    Toast.makeText(this@RegisterActivity, "خطای سرور: کد ${e.code()}", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressRegister.visibility = View.GONE
                    Toast.makeText(this@RegisterActivity, "خطای ارتباط با سرور: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                withContext(Dispatchers.Main) {
                    btnSendOtp.isEnabled = true
                }
            }
        }
    }

    private fun verifyOtpCode(mobile: String, code: String) {
        progressRegister.visibility = View.VISIBLE
        btnVerifyOtp.isEnabled = false

        // The device ID and a readable device name travel with the verify request, which lets the
        // server count devices per account.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        var manufacturer = Build.MANUFACTURER
        if (manufacturer.isNotEmpty()) {
            // Only the first character is upper-cased, so a manufacturer of "samsung" with a model
            // "SM-X" gives the name "Samsung SM-X". The isNotEmpty check keeps index 0 from
            // failing on an empty string.
            manufacturer = manufacturer[0].uppercase() + manufacturer.substring(1)
        }
        val fullDeviceName = "$manufacturer ${Build.MODEL}"

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val request = VerifyOtpRequest(mobile, code, deviceId, fullDeviceName)
                val response = ApiClient.getService(this@RegisterActivity).verifyOtp(request)

                withContext(Dispatchers.Main) {
                    progressRegister.visibility = View.GONE
                    val token = response.token
                    // Success is judged only by a non-empty token; a null or empty token
                    // re-enables the verify button so the user can try again.
                    if (!token.isNullOrEmpty()) {
                        // ذخیره سازی و لاگین موفق
                        val sessionManager = SessionManager(this@RegisterActivity)
                        // The display name falls back in order: userDisplayName, then
                        // userNicename, then the mobile number itself. A missing email is stored
                        // as an empty string.
                        val displayName = response.userDisplayName ?: response.userNicename ?: mobile
                        val email = response.userEmail ?: ""

                        sessionManager.saveUserSession(token, displayName, email, response.refresh)
                        ApiClient.userToken = token

                        Toast.makeText(this@RegisterActivity, "خوش آمدید $displayName", Toast.LENGTH_SHORT).show()

                        val intent = Intent(this@RegisterActivity, MainActivity::class.java).apply {
                            // NEW_TASK together with CLEAR_TASK removes this screen and everything
                            // below it, so Back from MainActivity cannot return to registration.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                        startActivity(intent)
                        finish()
                    } else {
                        btnVerifyOtp.isEnabled = true
                        Toast.makeText(this@RegisterActivity, "خطا در دریافت توکن", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressRegister.visibility = View.GONE
                    btnVerifyOtp.isEnabled = true

                    // بررسی محدودیت دستگاه
                    var deviceLimit = false
                    // Only an HTTP 403 whose error body contains "device_limit" counts as a
                    // device-limit case. A failure while reading the body leaves the flag false,
                    // so the generic message is shown.
                    if (e is HttpException) {
                        try {
                            val errorMsg = e.response()?.errorBody()?.string() ?: ""
                            if (e.code() == 403 && errorMsg.contains("device_limit")) {
                                deviceLimit = true
                            }
                        } catch (ex: Exception) { }
                    }

                    if (deviceLimit) {
                        val intent = Intent(this@RegisterActivity, DeviceManagementActivity::class.java).apply {
                            putExtra("USER", mobile)
                            // The mobile number is passed as "USER", and the fixed marker
                            // "otp_login" is passed as "PASS" in place of a password.
                            putExtra("PASS", "otp_login") // فلگ ورود با کد
                        }
                        startActivity(intent)
                        // Leaves the Main block early so the wrong-code toast is not shown on top
                        // of the device screen.
                        return@withContext
                    }

                    Toast.makeText(this@RegisterActivity, "کد تایید اشتباه است یا منقضی شده", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // --- بخش منطق ثبت‌نام با ایمیل ---
    private fun setupEmailFlow() {
        btnSubmitEmail.setOnClickListener {
            val uname = etUser.text.toString().trim()
            val email = etEmail.text.toString().trim()
            val pwd = etPass.text.toString().trim()

            // All three fields must be non-empty after trimming. The password is trimmed too, so
            // one made only of spaces counts as empty.
            if (uname.isEmpty() || email.isEmpty() || pwd.isEmpty()) {
                Toast.makeText(this, "لطفاً تمامی موارد را وارد کنید", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            progressRegister.visibility = View.VISIBLE
            btnSubmitEmail.isEnabled = false

            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val request = RegisterRequest(uname, email, pwd)
                    val response = ApiClient.getService(this@RegisterActivity).registerUser(request)

                    withContext(Dispatchers.Main) {
                        progressRegister.visibility = View.GONE
                        if (response.status == "success") {
                            Toast.makeText(this@RegisterActivity, "ثبت‌نام با ایمیل موفقیت‌آمیز بود. لطفاً وارد شوید.", Toast.LENGTH_LONG).show()
                            // Successful email registration does not log the user in; finishing
                            // returns to the screen that opened this one.
                            finish()
                        } else {
                            Toast.makeText(this@RegisterActivity, response.message ?: "خطایی رخ داد", Toast.LENGTH_SHORT).show()
                            btnSubmitEmail.isEnabled = true
                        }
                    }
                } catch (e: HttpException) {
                    withContext(Dispatchers.Main) {
                        progressRegister.visibility = View.GONE
                        btnSubmitEmail.isEnabled = true
                        var errMsg = "خطا رخ داد"
                        try {
                            // For an HTTP error, the message comes from the "message" field of a
                            // JSON error body, or from "خطای سرور" when that field is absent. An
                            // empty body gives a status-code message instead. A body that is not
                            // JSON leaves the generic "خطا رخ داد".
                            val errBody = e.response()?.errorBody()?.string()
                            if (!errBody.isNullOrEmpty()) {
                                val json = JSONObject(errBody)
                                errMsg = json.optString("message", "خطای سرور")
                            } else {
                                errMsg = "خطای سرور: کد ${e.code()}"
                            }
                        } catch (ex: Exception) { }
                        Toast.makeText(this@RegisterActivity, errMsg, Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        progressRegister.visibility = View.GONE
                        btnSubmitEmail.isEnabled = true
                        Toast.makeText(this@RegisterActivity, "خطا در اتصال: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    // تبدیل اعداد فارسی به انگلیسی برای شماره موبایل
    private fun toEnglishDigits(text: String): String {
        val fa = arrayOf("۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹")
        val en = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
        var result = text
        // Replaces each of the ten Persian digits with its ASCII digit in turn. For example, "۰۹۱"
        // becomes "091"; any other character passes through unchanged.
        for (i in fa.indices) {
            result = result.replace(fa[i], en[i])
        }
        return result
    }

    /**
     * Recurses depth-first from the content root and gives each focusable TextView, Button or
     * EditText a focus effect. Button and EditText are TextView subclasses, so the type test
     * effectively matches any focusable TextView. Visibility is not checked, so fields hidden at
     * that moment are styled as well.
     */
    private fun applyTvFocusToViews(view: View) {
        // استثنا: تب‌های موبایل/ایمیل شنونده فوکوس خودشان را دارند
        if (view.id == R.id.btnTabMobile || view.id == R.id.btnTabEmail) return

        if (view.isFocusable) {
            val isEditText = view is EditText
            val isButton = view is Button
            val isTextView = view is TextView

            if (isEditText || isButton || isTextView) {
                if (isButton || (isTextView && !isEditText)) {
                    // Non-editable text views and buttons rest at 60% opacity and brighten when
                    // focused. EditTexts stay fully opaque so typed text remains readable.
                    view.alpha = 0.6f // Unfocused visual state
                }

                view.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        // On focus a view grows to 105%, becomes fully opaque and is raised with
                        // elevation 8. An EditText also gets the focused background tint.
                        v.animate().scaleX(1.05f).scaleY(1.05f).alpha(1.0f).setDuration(150).start()
                        v.elevation = 8f
                        if (v is EditText) {
                            v.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#49536B"))
                        }
                    } else {
                        // Restores each kind of view to its own resting opacity, which was
                        // captured when the listener was created: 1.0 for EditText and 0.6 for the
                        // rest.
                        val unfocusedAlpha = if (isEditText) 1.0f else 0.6f
                        v.animate().scaleX(1.0f).scaleY(1.0f).alpha(unfocusedAlpha).setDuration(150).start()
                        v.elevation = 0f
                        if (v is EditText) {
                            v.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2A3040"))
                        }
                    }
                }
            }
        }

        // Children are visited after the parent, so nested layouts such as the two form containers
        // are covered down to their leaf views.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyTvFocusToViews(view.getChildAt(i))
            }
        }
    }
}
