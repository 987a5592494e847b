/*
 * Lists the account's active devices and lets the user remove one. onCreate chooses one of two
 * modes. If both the USER and PASS extras are present, the account is identified by that user.
 * Otherwise a bearer token from ApiClient or SessionManager is used. loadDevices fetches the list
 * on an IO coroutine and hands it to DeviceAdapter, whose remove callback calls removeDevice. A
 * removal reply that carries an access token saves the session and restarts MainActivity as a new
 * task. Any other reply shows a message and reloads the list after a pause.
 */
package com.example.hamdeltv

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceManagementActivity : AppCompatActivity() {
    private lateinit var rvDevices: RecyclerView; lateinit var progress: ProgressBar; lateinit var adapter: DeviceAdapter
    private var user = ""; private var pass = ""
    /**
     * Filled only when either credential extra is missing, so it stays empty in credentials mode.
     */
    private var token = ""
    private var myDeviceId = ""
    private lateinit var txtPageTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_device_management)
        user = intent.getStringExtra("USER") ?: ""
        pass = intent.getStringExtra("PASS") ?: ""
        if (user.isEmpty() || pass.isEmpty()) {
            // The in-memory ApiClient.userToken wins, then the token stored by SessionManager, and
            // finally an empty string.
            token = ApiClient.userToken ?: SessionManager(this).getToken() ?: ""
        }
        myDeviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        rvDevices = findViewById(R.id.rvDevices); progress = findViewById(R.id.progressDevices)
        txtPageTitle = findViewById(R.id.txtDeviceTitle)
        val btnBack = findViewById<Button>(R.id.btnBackToLogin)
        
        // A non-empty token means token mode, which gets one title and back label. Credentials
        // mode, or token mode with no token found, gets the other pair.
        if (token.isNotEmpty()) {
            txtPageTitle.text = "مدیریت دستگاه‌های متصل"
            btnBack.text = "بازگشت به پروفایل"
        } else {
            txtPageTitle.text = "ظرفیت حساب شما تکمیل است"
            btnBack.text = "بازگشت به صفحه ورود"
        }
        rvDevices.layoutManager = LinearLayoutManager(this)
        // The list starts empty until updateList fills it, and each row's remove action is routed
        // to removeDevice.
        adapter = DeviceAdapter(mutableListOf()) { d -> removeDevice(d) }
        rvDevices.adapter = adapter
        btnBack.setOnClickListener { finish() }
        loadDevices()
    }
    private fun loadDevices() {
        progress.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            // On failure the toast appears only while the list is empty, so a failed reload after
            // a removal keeps the old rows without a message.
            try {
                val service = ApiClient.getService(this@DeviceManagementActivity)
                // Uses the same both-non-empty test as onCreate, so the mode chosen here always
                // matches the UI labels.
                val result: List<DeviceItem> = if (user.isNotEmpty() && pass.isNotEmpty()) {
                    service.getActiveDevices(mobile = user)
                } else {
                    service.getActiveDevices(token = "Bearer $token")
                }
                withContext(Dispatchers.Main) { progress.visibility = View.GONE; adapter.updateList(result) }
            } catch (e: Exception) { withContext(Dispatchers.Main) { progress.visibility = View.GONE; if (adapter.itemCount == 0) Toast.makeText(this@DeviceManagementActivity, "خطا در دریافت لیست: ${e.message}", Toast.LENGTH_SHORT).show() } }
        }
    }
    private fun removeDevice(device: DeviceItem) {
        progress.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val service = ApiClient.getService(this@DeviceManagementActivity)
                val deviceLookup = device.deviceId
                // A row without a deviceId stops before any network call, and return@launch ends
                // only this coroutine.
                if (deviceLookup.isNullOrEmpty()) {
                    withContext(Dispatchers.Main) { progress.visibility = View.GONE; Toast.makeText(this@DeviceManagementActivity, "شناسهٔ این دستگاه در دسترس نیست؛ لیست را دوباره بارگذاری کنید", Toast.LENGTH_SHORT).show() }
                    return@launch
                }
                // Credentials mode sends a null token and puts the username in the request. Token
                // mode sends the bearer header instead.
                val resp = if (user.isNotEmpty() && pass.isNotEmpty()) {
                    service.removeDevice(token = null, request = ManageDeviceRequest(currentDeviceId = deviceLookup, username = user))
                } else {
                    service.removeDevice(token = "Bearer $token", request = ManageDeviceRequest(currentDeviceId = deviceLookup))
                }
                // A non-empty access token is handled as a login. It is saved, the client is
                // reset, and the user leaves this screen instead of reloading.
                if (!resp.access.isNullOrEmpty()) {
                    val sm = SessionManager(this@DeviceManagementActivity)
                    // The server's username is preferred and the screen's user is the fallback.
                    // The refresh token is stored as returned.
                    sm.saveUserSession(resp.access, resp.user?.username ?: user, "", resp.refresh)
                    ApiClient.userToken = resp.access
                    ApiClient.resetClient()
                    withContext(Dispatchers.Main) {
                        progress.visibility = View.GONE
                        Toast.makeText(this@DeviceManagementActivity, "دستگاه حذف شد و وارد شدید", Toast.LENGTH_SHORT).show()
                        val intent = Intent(this@DeviceManagementActivity, MainActivity::class.java)
                        // Clearing the task means Back cannot return to this screen or anything
                        // beneath it.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent); finish()
                    }
                    return@launch
                }
                withContext(Dispatchers.Main) { progress.visibility = View.GONE; Toast.makeText(this@DeviceManagementActivity, resp.message ?: "دستگاه حذف شد", Toast.LENGTH_SHORT).show() }
                // The pause runs on the IO dispatcher, so the UI stays responsive. loadDevices is
                // then called on Main because it touches the progress view before launching its
                // own coroutine.
                delay(1500)
                withContext(Dispatchers.Main) { loadDevices() }
            } catch (e: Exception) { withContext(Dispatchers.Main) { progress.visibility = View.GONE; Toast.makeText(this@DeviceManagementActivity, "خطا در حذف: ${e.message}", Toast.LENGTH_LONG).show() } }
        }
    }
}
