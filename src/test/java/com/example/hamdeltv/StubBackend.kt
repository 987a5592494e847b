package com.example.hamdeltv

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Starts the stubs/ catalogue server once per test sandbox and points the app at it through its own setting. */
object StubBackend {
    val server: StubServer by lazy { StubServer.start().also { it.trustInThisJvm() } }

    fun pointAppAtServer(): StubServer {
        val context: Context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putString("dynamic_base_url", server.baseUrl()).commit()
        ConfigManager(context).applyHosts()
        ApiClient.userToken = null
        ApiClient.resetClient()
        ApiClient.resetReadService()
        return server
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
