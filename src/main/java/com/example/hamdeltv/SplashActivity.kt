/*
 * Shows the splash layout, then on an IO coroutine fetches a remote JSON config, stores its URLs
 * through ConfigManager, resets ApiClient and asks the API for the tv app version. Both steps
 * share one 4-second limit, and each catches its own errors, so a failure in the first still lets
 * the second run. The result goes to goToMain, which opens MainActivity with any update extras and
 * closes the splash.
 */
package com.example.hamdeltv

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class SplashActivity : AppCompatActivity() {

    private val GITHUB_CONFIG_URL = "https://raw.githubusercontent.com/example-user/example-repo/refs/heads/main/server_config"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ConfigManager(this).applyHosts()

        setContentView(R.layout.activity_splash)

        val txtVersion = findViewById<TextView>(R.id.txtVersion)
        txtVersion?.text = "در حال بارگذاری..."

        // The finally block always navigates, whether the steps succeed, fail or hit the timeout,
        // unless the splash screen was closed first.
        lifecycleScope.launch(Dispatchers.IO) {
            // Stays null unless the version check returns a newer code; goToMain reads it in
            // finally, even after the timeout block was cut short.
            var updateData: AppVersionResponse? = null

            try {
                // تایم‌اوت کل ۴ ثانیه
                withTimeout(4000) {
                    // ۱. بررسی کانفیگ
                    try {
                        // Connect and read each get 3 seconds, and the whole call 4, since a blocking
                        // call doesn't stop for the 4000 ms limit that covers both steps together.
                        val client = OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .readTimeout(3, TimeUnit.SECONDS)
                            .callTimeout(4, TimeUnit.SECONDS)
                            .build()
                        // execute() blocks the IO thread, and the Cache-Control header asks for a
                        // fresh copy rather than a cached one.
                        val response = client.newCall(Request.Builder().url(GITHUB_CONFIG_URL).header("Cache-Control", "no-cache").build()).execute()
                        if (response.isSuccessful) {
                            val jsonBody = response.body?.string()
                            if (!jsonBody.isNullOrEmpty()) {
                                val json = JSONObject(jsonBody)
                                val configManager = ConfigManager(this@SplashActivity)
                                if (json.has("base_url")) {
                                    val newUrl = json.getString("base_url")
                                    // The base URL is only replaced when it differs from the
                                    // stored one and starts with "http"; otherwise the old value
                                    // stays.
                                    if (newUrl != configManager.getBaseUrl() && newUrl.startsWith("http")) {
                                        configManager.saveBaseUrl(newUrl)
                                    }
                                }
                                // These three keys are saved on every successful non-empty fetch,
                                // and a key absent from the JSON is saved as an empty string,
                                // overwriting any earlier value.
                                configManager.saveReadBaseUrl(json.optString("read_base_url", ""))
                                configManager.saveMediaHostUrl(json.optString("media_host_url", ""))
                                configManager.saveVideoBaseUrl(json.optString("video_base_url", ""))
                                // Both resets run after the saves, so the getService call in step
                                // two of this same run is made after the new values are stored.
                                ApiClient.resetClient()
                                ApiClient.resetReadService()
                            }
                        } else response.close()
                    } catch (e: Exception) { e.printStackTrace() }

                    // ۲. بررسی آپدیت
                    try {
                        val service = ApiClient.getService(this@SplashActivity)
                        // Runs even when step one failed, with whatever base URL is then stored.
                        val versionData = service.checkAppVersion("tv")

                        // Only codes above 19 count as an update: 20 sets updateData, while 19 or
                        // a failed call leaves it null.
                        if (versionData.versionCode > 19) {
                            updateData = versionData
                        }
                    } catch (e: Exception) { e.printStackTrace() }
                }

            } catch (e: Exception) { e.printStackTrace() }
            finally {
                withContext(Dispatchers.Main) {
                    goToMain(updateData)
                }
            }
        }
    }

    /**
     * With null input the intent carries no update extras and only opens MainActivity.
     */
    private fun goToMain(updateInfo: AppVersionResponse?) {
        val intent = Intent(this, MainActivity::class.java)
        if (updateInfo != null) {
            intent.putExtra("UPDATE_AVAILABLE", true)
            intent.putExtra("UPDATE_VERSION", updateInfo.versionCode)
            intent.putExtra("UPDATE_MSG", updateInfo.message)

            // آدرس دانلود؛ در صورت خالی بودن، لینک دانلود جایگزین می‌شود
            val downloadUrl: String? = updateInfo.downloadUrl?.takeIf { it.isNotBlank() }
                ?: updateInfo.downloadLink?.takeIf { it.isNotBlank() }

            intent.putExtra("UPDATE_URL", downloadUrl)

            intent.putExtra("UPDATE_FORCE", updateInfo.forceUpdate)
        }
        startActivity(intent)
        // finish() removes the splash, so Back from MainActivity does not return to it.
        finish()
    }
}
