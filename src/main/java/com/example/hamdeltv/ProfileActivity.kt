/*
 * Shows the logged-in user's profile on a screen driven by focus and the D-pad. It fills in the
 * name and email from SessionManager, then launches two independent coroutines on lifecycleScope.
 * Both use the token held in ApiClient.userToken: one fetches the connected-device count, the
 * other fetches the VIP status. The VIP result is saved back into SessionManager and drawn by
 * updateUi, which falls back to the saved values when the request fails. The buttons open device
 * management, open a support dialog built in code around a QR image loaded by Glide, or log out
 * and restart MainActivity in a fresh task.
 */
package com.example.hamdeltv

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileActivity : AppCompatActivity() {

    private lateinit var txtStatus: TextView
    private lateinit var txtDeviceCount: TextView
    private lateinit var layoutNoSub: LinearLayout
    private lateinit var imgQr: ImageView
    private lateinit var btnManageDevices: View
    private lateinit var btnSupport: View
    private lateinit var btnLogout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // When there is no session, the activity finishes before any lateinit view field is bound,
        // and the return means no later code touches those fields.
        val session = SessionManager(this)
        if (!session.isLoggedIn()) {
            finish()
            return
        }

        val txtName = findViewById<TextView>(R.id.txtProfileName)
        val txtEmail = findViewById<TextView>(R.id.txtProfileEmail)
        txtStatus = findViewById(R.id.txtProfileStatus)
        txtDeviceCount = findViewById(R.id.txtDeviceCount)
        // This container is shown only when updateUi sees a non-VIP status, and imgQr inside it
        // then receives the plans QR code.
        layoutNoSub = findViewById(R.id.lnrQrContainer)
        imgQr = findViewById(R.id.imgQrCode)
        btnManageDevices = findViewById(R.id.btnManageDevices)
        btnSupport = findViewById(R.id.btnSupport)
        btnLogout = findViewById(R.id.btnLogout)

        txtName.text = session.getUserName()
        txtEmail.text = session.getUserEmail()

        // All three buttons share one listener: the focused button scales to 105% over 150 ms and
        // gets elevation 10 so it stands out, and losing focus restores scale 1 and elevation 0.
        val focusListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                v.elevation = 10f
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                v.elevation = 0f
            }
        }

        btnManageDevices.onFocusChangeListener = focusListener
        btnSupport.onFocusChangeListener = focusListener
        btnLogout.onFocusChangeListener = focusListener

        // Setup Click Listeners
        btnManageDevices.setOnClickListener {
            startActivity(Intent(this, DeviceManagementActivity::class.java))
        }

        btnSupport.setOnClickListener {
            showSupportDialog()
        }

        // The persisted session and the in-memory token are both cleared, so fetchUserProfile and
        // checkVipStatus return at once if they run again.
        btnLogout.setOnClickListener {
            session.logout()
            ApiClient.userToken = null
            val intent = Intent(this, MainActivity::class.java)
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back from
            // MainActivity cannot return to this profile.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }

        // The focus request is posted so it runs after the first layout pass, which gives D-pad
        // users a starting button.
        btnManageDevices.post {
            btnManageDevices.requestFocus()
        }

        // Both calls return without doing anything when ApiClient.userToken is null, which leaves
        // the texts from the layout in place.
        fetchUserProfile()
        checkVipStatus()
    }

    private fun showSupportDialog() {
        // Any exception thrown while building or showing the dialog is only printed, and no dialog
        // appears.
        try {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            
            val layout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(50, 50, 50, 50)
                setBackgroundColor(Color.parseColor("#151A23"))
            }

            val qrImage = ImageView(this).apply {
                // The fixed 400 by 400 px view matches the size requested in the QR URL, and the
                // white background with padding frames the code.
                layoutParams = LinearLayout.LayoutParams(400, 400).apply { bottomMargin = 40 }
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.WHITE)
                setPadding(15, 15, 15, 15)
            }

            val label = TextView(this).apply {
                text = "اسکن برای ارتباط با پشتیبانی"
                setTextColor(Color.WHITE)
                textSize = 18f
                gravity = Gravity.CENTER
            }

            val tgLink = TextView(this).apply {
                text = "@examplesupport"
                setTextColor(Color.parseColor("#FFC107"))
                textSize = 16f
                gravity = Gravity.CENTER
                setPadding(0, 15, 0, 0)
            }

            layout.addView(qrImage)
            layout.addView(label)
            layout.addView(tgLink)

            dialog.setContentView(layout)
            // A transparent window background lets only the dark layout show, without the default
            // dialog frame.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=400x400&data=https://t.me/examplesupport"
            
            Glide.with(this)
                .load(qrUrl)
                .placeholder(R.drawable.ic_launcher_background)
                .into(qrImage)

            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun checkVipStatus() {
        // The token is read once, before the coroutine starts, and is reused for the request
        // header.
        val token = ApiClient.userToken ?: return
        lifecycleScope.launch {
            try {
                // The request runs on the IO dispatcher, and the result comes back on the main
                // thread, where the views are updated.
                val status = withContext(Dispatchers.IO) {
                    ApiClient.getService(this@ProfileActivity).checkVipStatus("Bearer $token")
                }
                
                // daysRemaining has no fixed type, so it is normalised here: 12.7 becomes 12,
                // because toInt truncates, "30" becomes 30, and "abc", null or any other type
                // becomes 0.
                val daysInt: Int = when (status.daysRemaining) {
                    is Int -> status.daysRemaining
                    is Double -> status.daysRemaining.toInt()
                    is String -> status.daysRemaining.toIntOrNull() ?: 0
                    else -> 0
                }

                // The result is saved before the UI is drawn, so a later failed request can still
                // show this last known status.
                SessionManager(this@ProfileActivity).saveVipStatus(status.isVip, daysInt)
                updateUi(status.isVip, daysInt)
                
            } catch (e: Exception) {
                // This branch covers any failure, whether network or parsing, and redraws the UI
                // from the values saved by the last successful check.
                val session = SessionManager(this@ProfileActivity)
                updateUi(session.isVip(), session.getVipDays())
            }
        }
    }

    private fun updateUi(isVip: Boolean, days: Int) {
        // Once the activity is finishing or destroyed, no view is touched.
        if (isFinishing || isDestroyed) return

        if (isVip) {
            txtStatus.text = "فعال ($days روز باقی‌مانده)"
            txtStatus.setTextColor(Color.parseColor("#00E676"))
            layoutNoSub.visibility = View.GONE
        } else {
            txtStatus.text = "اشتراک منقضی شده است"
            txtStatus.setTextColor(Color.parseColor("#FF5252"))
            layoutNoSub.visibility = View.VISIBLE
            
            try {
                val configManager = ConfigManager(this)
                // When the base URL contains wp-json/wp/v2/, removing it leaves the site root, and
                // plans/ is appended to that. When the segment is absent, the base is used
                // unchanged.
                val baseUrl = configManager.getBaseUrl().replace("wp-json/wp/v2/", "")
                val url = "${baseUrl}plans/"
                
                val qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=300x300&data=$url"
                
                Glide.with(this)
                    .load(qrUrl)
                    .into(imgQr)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun fetchUserProfile() {
        val token = ApiClient.userToken ?: return
        lifecycleScope.launch {
            try {
                val userProfile = withContext(Dispatchers.IO) {
                    ApiClient.getService(this@ProfileActivity).getUserProfile("Bearer $token")
                }
                // A null count is shown as 0, followed by the fixed 3 written in the text.
                val count = userProfile.activeDeviceCount ?: 0
                txtDeviceCount.text = "تعداد دستگاه‌های متصل: $count از 3"
            } catch (e: Exception) {
                // Any failure replaces the device text with a fixed fallback message.
                txtDeviceCount.text = "اطلاعات دستگاه در دسترس نیست"
            }
        }
    }
}
