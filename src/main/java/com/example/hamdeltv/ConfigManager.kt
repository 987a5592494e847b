package com.example.hamdeltv

import android.content.Context
import android.content.SharedPreferences

class ConfigManager(context: Context) {
    /**
     * All hosts live in the private "app_config" preferences; each getter also writes its value
     * into AppConfig.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)

    /**
     * Saves the base URL, removing "/wp/v2" and ensuring a trailing slash.
     */
    fun saveBaseUrl(url: String) {
        var cleanUrl = url.trim()
        // Every "/wp/v2" is removed, so a path ending in /wp-json/wp/v2 is stored ending in
        // /wp-json/.
        if (cleanUrl.contains("/wp/v2")) {
            cleanUrl = cleanUrl.replace("/wp/v2", "")
        }
        if (!cleanUrl.endsWith("/")) {
            cleanUrl += "/"
        }
        // apply() writes to disk in the background, but reads in the same process see the new
        // value at once.
        prefs.edit().putString("dynamic_base_url", cleanUrl).apply()
    }

    /**
     * Loads the base URL into AppConfig, falling back to the default host
     * when no https URL has been saved.
     */
    fun getBaseUrl(): String {
        val cached = prefs.getString("dynamic_base_url", "") ?: ""
        // Every call overwrites AppConfig.BASE_URL, not just the first.
        AppConfig.BASE_URL = if (cached.startsWith("https://")) cached else "https://api.example/"
        return AppConfig.BASE_URL
    }

    /**
     * Saves the read base URL; non-https values are cleared.
     */
    fun saveReadBaseUrl(url: String?) {
        val clean = (url ?: "").trim().let {
            // Non-https input becomes empty, and that empty value is stored, clearing any earlier
            // host.
            if (it.isNotEmpty() && !it.startsWith("https://")) "" else it
        }.let {
            if (it.isNotEmpty() && !it.endsWith("/")) "$it/" else it
        }
        prefs.edit().putString(KEY_READ_BASE_URL, clean).apply()
        AppConfig.READ_BASE_URL = clean
    }

    /**
     * Returns the saved read base URL, or an empty string if none is set.
     */
    fun getReadBaseUrl(): String {
        val cached = prefs.getString(KEY_READ_BASE_URL, "") ?: ""
        // The https check is repeated on load, so any stored non-https value reads back as empty.
        AppConfig.READ_BASE_URL = if (cached.startsWith("https://")) cached else ""
        return AppConfig.READ_BASE_URL
    }

    /**
     * Saves the media host URL; non-https values are cleared.
     */
    fun saveMediaHostUrl(url: String?) {
        val clean = (url ?: "").trim().let {
            if (it.isNotEmpty() && !it.startsWith("https://")) "" else it
        }.let {
            if (it.isNotEmpty() && !it.endsWith("/")) "$it/" else it
        }
        prefs.edit().putString(KEY_MEDIA_HOST_URL, clean).apply()
        AppConfig.MEDIA_BASE_URL = clean
    }

    fun getMediaHostUrl(): String {
        val cached = prefs.getString(KEY_MEDIA_HOST_URL, "") ?: ""
        AppConfig.MEDIA_BASE_URL = if (cached.startsWith("https://")) cached else ""
        return AppConfig.MEDIA_BASE_URL
    }

    /**
     * Saves the video host URL; non-https values are cleared.
     */
    fun saveVideoBaseUrl(url: String?) {
        val clean = (url ?: "").trim().let {
            if (it.isNotEmpty() && !it.startsWith("https://")) "" else it
        }.let {
            if (it.isNotEmpty() && !it.endsWith("/")) "$it/" else it
        }
        prefs.edit().putString(KEY_VIDEO_BASE_URL, clean).apply()
        AppConfig.VIDEO_BASE_URL = clean
    }

    fun getVideoBaseUrl(): String {
        val cached = prefs.getString(KEY_VIDEO_BASE_URL, "") ?: ""
        AppConfig.VIDEO_BASE_URL = if (cached.startsWith("https://")) cached else ""
        return AppConfig.VIDEO_BASE_URL
    }

    /**
     * Loads all persisted hosts into AppConfig.
     */
    fun applyHosts() {
        // Each getter writes a different AppConfig field, so their order has no effect.
        getBaseUrl()
        getReadBaseUrl()
        getMediaHostUrl()
        getVideoBaseUrl()
    }

    companion object {
        private const val KEY_MEDIA_HOST_URL = "dynamic_media_host_url"
        private const val KEY_READ_BASE_URL = "dynamic_read_base_url"
        private const val KEY_VIDEO_BASE_URL = "dynamic_video_base_url"
    }
}
