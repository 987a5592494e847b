/*
 * Runs once at process start. It applies host configuration, then swaps Glide's network stack for
 * a dedicated OkHttp client, so image loads by GlideUrl go through that client's limits and
 * timeouts.
 */
package com.example.hamdeltv

import android.app.Application
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Protocol

class HamdelTvApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs before any activity is created, so the hosts are set before the first screen
        // loads data.
        ConfigManager(this).applyHosts()
        setupGlideImageLoader()
    }

    private fun setupGlideImageLoader() {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)

        val dispatcher = Dispatcher()
        // At most four image requests run at once, both per host and overall; any further requests
        // queue in the dispatcher.
        dispatcher.maxRequests = 4
        dispatcher.maxRequestsPerHost = 4
        builder.dispatcher(dispatcher)

        // Keeps up to four idle connections and drops each one after five idle seconds.
        builder.connectionPool(ConnectionPool(4, 5, TimeUnit.SECONDS))
        builder.protocols(listOf(Protocol.HTTP_1_1))

        val okHttpClient = builder.build()
        
        // prepend gives this loader priority over Glide's default loader for GlideUrl to
        // InputStream.
        Glide.get(this).registry.prepend(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(okHttpClient)
        )
    }
}
