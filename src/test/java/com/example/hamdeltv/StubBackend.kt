package com.example.hamdeltv

import android.content.Context
import android.os.Looper
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Starts a fresh stubs/ catalogue server (so no test sees another's accounts or devices) and points the app at it
 *  through its own setting. */
object StubBackend {
    lateinit var server: StubServer

    fun pointAppAtServer(): StubServer {
        // Every server of the JVM shares one certificate, so trusting the first is enough.
        val first = !::server.isInitialized
        if (!first) server.stop()
        server = StubServer.start()
        if (first) server.trustInThisJvm()
        val context: Context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putString("dynamic_base_url", server.baseUrl()).commit()
        ConfigManager(context).applyHosts()
        // A device always has an ANDROID_ID (the app sends it as the device id); Robolectric leaves it unset.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-tv")
        ApiClient.userToken = null
        ApiClient.resetClient()
        ApiClient.resetReadService()
        return server
    }

    /** Registers [name] on the server, signs in from [device] and keeps the session as LoginActivity.completeLogin does. */
    fun signIn(name: String, device: String): String = runBlocking {
        val app: Context = RuntimeEnvironment.getApplication()
        val api = ApiClient.getService(app)
        runCatching { api.registerUser(RegisterRequest(name, "$name@example.com", "pass1234")) }
        val r = api.loginUser(LoginRequest(name, "pass1234", device, "Robolectric TV"))
        SessionManager(app).saveUserSession(r.token!!, r.userDisplayName ?: name, r.userEmail ?: "", r.refresh)
        ApiClient.userToken = r.token
        r.token!!
    }

    /** The HLS proxy that [useExampleHosts] sets. */
    const val EXAMPLE_PROXY = "https://proxy.example/hls-proxy/"

    /** Points AppConfig's catalogue and proxy hosts at example hosts, with no media or video host. */
    fun useExampleHosts() {
        AppConfig.BASE_URL = "https://api.example/"
        AppConfig.HLS_PROXY_BASE = EXAMPLE_PROXY
        AppConfig.MEDIA_BASE_URL = ""
        AppConfig.VIDEO_BASE_URL = ""
    }

    /** Puts AppConfig's hosts back as the app starts with them. */
    fun restoreDefaultHosts() {
        AppConfig.BASE_URL = AppConfig.DEFAULT_BASE_URL
        AppConfig.READ_BASE_URL = ""
        AppConfig.STORAGE_PLAY_URL = AppConfig.DEFAULT_STORAGE_PLAY_URL
        AppConfig.HLS_PROXY_BASE = AppConfig.PWA_BASE_URL + "hls-proxy/"
        AppConfig.MEDIA_BASE_URL = ""
        AppConfig.VIDEO_BASE_URL = ""
    }

    /** Runs the main looper until [done] holds (network replies arrive on background threads). */
    fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(30)
        }
        return false
    }
}
