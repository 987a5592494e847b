/*
 * Builds a login screen that offers two forms behind tabs: a mobile number with a one-time code,
 * and a username with a password. Click handlers check the input, then show the progress bar,
 * disable the pressed button and pass device details to sendOtp, verifyOtp or loginWithPassword on
 * a background coroutine. Setup must run in the order onCreate uses, because every lateinit view
 * is bound first. A recursive pass then adds enlarge-on-focus effects for D-pad navigation. A
 * forgot-password dialog shows a QR code built from the configured base URL.
 */
package com.example.hamdeltv

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var btnTabMobile: TextView
    private lateinit var btnTabPassword: TextView
    private lateinit var layoutMobile: LinearLayout
    private lateinit var layoutPassword: LinearLayout
    /**
     * The loader and the buttons that the handlers disable are not private; this class never
     * re-enables them or hides the loader again.
     */
    lateinit var progressLogin: ProgressBar

    private lateinit var etMobile: EditText
    lateinit var etOtpCode: EditText
    lateinit var btnSendOtp: Button
    lateinit var btnVerifyOtp: Button

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    lateinit var btnLogin: Button

    private lateinit var btnForgotPassword: TextView
    private lateinit var btnRegister: TextView

    /**
     * Written by switchTab on each tab change; nothing in this class reads it.
     */
    private var isMobileMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Must run before the other setup calls, since they touch lateinit views and would throw
        // if the views were unbound.
        initViews()
        setupTabs()
        setupMobileFlow()
        setupPasswordFlow()

        setupOtherButtons()

        // Runs last so that its focus listeners replace any set earlier on the same views; a view
        // holds only one OnFocusChangeListener.
        val contentView = findViewById<ViewGroup>(android.R.id.content)
        applyTvFocusToViews(contentView)
    }

    private fun initViews() {
        btnTabMobile = findViewById(R.id.btnTabMobile)
        btnTabPassword = findViewById(R.id.btnTabPassword)
        layoutMobile = findViewById(R.id.layoutMobileForm)
        layoutPassword = findViewById(R.id.layoutPasswordForm)
        progressLogin = findViewById(R.id.progressLogin)

        etMobile = findViewById(R.id.login_mobile)
        etOtpCode = findViewById(R.id.login_otp_code)
        btnSendOtp = findViewById(R.id.btnSendOtp)
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)

        btnForgotPassword = findViewById(R.id.btnForgotPassword)
        btnRegister = findViewById(R.id.btnRegister)

        // Returning true consumes the keyboard action; any other action returns false and keeps
        // its default behaviour.
        etUsername.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                etPassword.requestFocus()
                true
            } else false
        }
        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done on the password field acts like pressing the login button, with the same
                // validation.
                btnLogin.performClick()
                true
            } else false
        }
    }

    private fun setupTabs() {
        // Opens on the mobile tab and moves focus to the mobile field before any click listener
        // exists.
        switchTab(isMobile = true)

        btnTabMobile.setOnClickListener { switchTab(isMobile = true) }
        btnTabPassword.setOnClickListener { switchTab(isMobile = false) }
        val focusListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
            }
        }
        // One shared listener grows the focused tab by 10 percent; applyTvFocusToViews skips the
        // tabs, so this listener stays in place.
        btnTabMobile.onFocusChangeListener = focusListener
        btnTabPassword.onFocusChangeListener = focusListener
    }

    private fun switchTab(isMobile: Boolean) {
        isMobileMode = isMobile

        // The hidden form uses GONE, so it takes no space, and the inactive tab is dimmed to half
        // opacity.
        if (isMobile) {
            layoutMobile.visibility = View.VISIBLE
            layoutPassword.visibility = View.GONE

            btnTabMobile.alpha = 1.0f
            btnTabPassword.alpha = 0.5f

            etMobile.requestFocus()
        } else {
            layoutMobile.visibility = View.GONE
            layoutPassword.visibility = View.VISIBLE

            btnTabMobile.alpha = 0.5f
            btnTabPassword.alpha = 1.0f

            etUsername.requestFocus()
        }
    }

    private fun setupMobileFlow() {
        btnSendOtp.setOnClickListener {
            val input = etMobile.text.toString().trim()
            // Persian digits are mapped first, so the input ۰۹۱۲۳۴۵۶۷۸۹ becomes 09123456789 and
            // passes the 11-digit, 09-prefix check.
            val mobile = input.toEnglishDigits()

            if (mobile.length == 11 && mobile.startsWith("09")) {
                sendOtpCode(mobile)
            } else {
                Toast.makeText(this, "شماره موبایل باید ۱۱ رقم و با 09 شروع شود", Toast.LENGTH_SHORT).show()
            }
        }

        btnVerifyOtp.setOnClickListener {
            val mobile = etMobile.text.toString().trim().toEnglishDigits()
            val code = etOtpCode.text.toString().trim().toEnglishDigits()

            // The code needs at least five characters after digit conversion; the mobile number is
            // read again from its field here.
            if (code.length >= 5) {
                verifyOtpCode(mobile, code)
            } else {
                Toast.makeText(this, "کد تایید معتبر نیست", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendOtpCode(mobile: String) {
        progressLogin.visibility = View.VISIBLE
        btnSendOtp.isEnabled = false

        // lifecycleScope cancels this coroutine when the activity is destroyed, and Dispatchers.IO
        // keeps the network work off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            sendOtp(mobile)
        }
    }

    private fun verifyOtpCode(mobile: String, code: String) {
        progressLogin.visibility = View.VISIBLE
        btnVerifyOtp.isEnabled = false

        // ANDROID_ID identifies the device to the backend, alongside a readable model name.
        val deviceId = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID)
        val rawManufacturer = Build.MANUFACTURER
        // Only the first letter is uppercased, so "samsung" with model "SM-A515F" gives "Samsung
        // SM-A515F"; an empty manufacturer stays empty.
        val capitalizedManufacturer = if (rawManufacturer.isNotEmpty()) {
            rawManufacturer.replaceFirstChar { char -> char.uppercase() }
        } else {
            rawManufacturer
        }
        val deviceModel = "$capitalizedManufacturer ${Build.MODEL}"

        lifecycleScope.launch(Dispatchers.IO) {
            // The activity itself is passed on, presumably so that verifyOtp can reach the views
            // or context it needs.
            verifyOtp(mobile, code, deviceId, deviceModel, this@LoginActivity)
        }
    }

    private fun setupPasswordFlow() {
        btnLogin.setOnClickListener {
            val username = etUsername.text.toString().trim()
            // Both fields are trimmed, so surrounding spaces in the password are dropped before
            // the empty check and before sending.
            val password = etPassword.text.toString().trim()

            if (username.isNotEmpty() && password.isNotEmpty()) {
                progressLogin.visibility = View.VISIBLE
                btnLogin.isEnabled = false

                val deviceId = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID)
                val rawManufacturer = Build.MANUFACTURER
                val capitalizedManufacturer = if (rawManufacturer.isNotEmpty()) {
                    rawManufacturer.replaceFirstChar { char -> char.uppercase() }
                } else {
                    rawManufacturer
                }
                val deviceModel = "$capitalizedManufacturer ${Build.MODEL}"

                // Unlike the OTP calls, this scope is not bound to the activity's lifecycle.
                CoroutineScope(Dispatchers.IO).launch {
                    loginWithPassword(username, password, deviceId, deviceModel, this@LoginActivity)
                }
            } else {
                Toast.makeText(this, "لطفا نام کاربری و رمز را وارد کنید", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupOtherButtons() {
        btnForgotPassword.setOnClickListener {
            showForgotPasswordDialog()
        }

        btnRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    /**
     * Each of the ten Persian digits is replaced in turn; all other characters, including ASCII
     * digits, pass through unchanged.
     */
    private fun String.toEnglishDigits(): String {
        val persian = arrayOf("۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹")
        val english = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")

        var result = this
        for (i in 0..9) {
            result = result.replace(persian[i], english[i])
        }
        return result
    }

    private fun showForgotPasswordDialog() {
        try {
            // The whole dialog is built in code with pixel sizes, not dp, so its real size depends
            // on the screen's density.
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            val layout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(50, 50, 50, 50)
                setBackgroundColor(Color.parseColor("#1A1F2B"))
            }

            val qrImage = ImageView(this).apply {
                // A 500 by 500 pixel square matches the size requested from the QR service; the
                // white padding gives the code a light margin.
                layoutParams = LinearLayout.LayoutParams(500, 500).apply {
                    bottomMargin = 40
                }
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.WHITE)
                setPadding(15, 15, 15, 15)
            }

            val title = TextView(this).apply {
                text = "اسکن برای بازیابی رمز عبور"
                setTextColor(Color.WHITE)
                textSize = 18f
                gravity = Gravity.CENTER
                setTypeface(null, Typeface.BOLD)
            }

            val desc = TextView(this).apply {
                text = "با موبایل اسکن کنید تا وارد صفحه تغییر رمز شوید"
                setTextColor(Color.LTGRAY)
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(0, 15, 0, 0)
            }

            layout.addView(qrImage)
            layout.addView(title)
            layout.addView(desc)

            dialog.setContentView(layout)
            // A transparent window background removes the default dialog frame, so the dark layout
            // colour shows edge to edge.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val config = ConfigManager(this)
            val rawUrl = config.getBaseUrl()

            // Strip the REST API path to get the site root
            val domain = if (rawUrl.contains("wp-json")) {
                // A base ending in wp-json/wp/v2/ keeps only the text before wp-json, so the site
                // root with its trailing slash remains.
                rawUrl.substringBefore("wp-json")
            } else {
                rawUrl.replace("wp/v2/", "")
            }

            // A slash is added only when missing, so joining with the reset path never doubles or
            // drops it.
            val finalUrl = if (domain.endsWith("/")) domain else "$domain/"

            // The QR code therefore encodes the site root followed by playstore/reset-pass/.
            val targetQrUrl = "${finalUrl}playstore/reset-pass/"

            // The QR image is rendered by an external QR service
            val qrApiUrl = "https://api.qrserver.com/v1/create-qr-code/?size=500x500&data=$targetQrUrl"

            // Glide shows the placeholder until the image arrives and is scoped to this activity,
            // so the load stops when the activity is destroyed.
            Glide.with(this)
                .load(qrApiUrl)
                .placeholder(R.drawable.placeholder_movie)
                .into(qrImage)

            dialog.show()

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "خطا در نمایش کد QR", Toast.LENGTH_SHORT).show()
        }
    }

    // Recursively adds D-pad focus effects; the tab buttons and their subtrees are skipped
    private fun applyTvFocusToViews(view: View) {

        // The early return also skips recursion, so nothing under a tab view is visited.
        if (view.id == R.id.btnTabMobile || view.id == R.id.btnTabPassword) {
            return
        }

        if (view.isFocusable) {
            // EditText and Button both extend TextView, so in effect every focusable TextView is
            // handled here.
            if (view is EditText || view is Button || view is TextView) {

                // This holds for every non-EditText view, buttons included, so labels and buttons
                // rest at 0.6 opacity while text fields stay opaque.
                if (view is Button || view !is EditText) {
                    view.alpha = 0.6f
                }

                // On focus the view grows by 5 percent, turns fully opaque and lifts; losing focus
                // restores the resting alpha that matches its type.
                view.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        v.animate().scaleX(1.05f).scaleY(1.05f).alpha(1.0f).setDuration(150).start()
                        v.elevation = 8f
                        // For text fields, a tint change on focus marks the active input, since
                        // their opacity does not change.
                        if (v is EditText) v.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#49536B"))
                    } else {
                        val baseAlpha = if (v is EditText) 1.0f else 0.6f
                        v.animate().scaleX(1.0f).scaleY(1.0f).alpha(baseAlpha).setDuration(150).start()
                        v.elevation = 0f
                        if (v is EditText) v.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2A3040"))
                    }
                }
            }
        }

        // Children are visited depth-first, in layout order, down to the leaves.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                applyTvFocusToViews(child)
            }
        }
    }
}
