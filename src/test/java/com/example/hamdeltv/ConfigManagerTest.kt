/*
 * Checks that ConfigManager trims, validates and stores the backend hosts, and copies them into
 * AppConfig's global fields. Saved values go to shared preferences, so a fresh ConfigManager reads
 * them, and applyHosts loads them again. Because saving also changes AppConfig, the @After hook
 * restores the default hosts.
 */
package com.example.hamdeltv

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cm = ConfigManager(context)

    @After
    fun defaults() = StubBackend.restoreDefaultHosts()

    @Test
    fun baseUrlLosesWpV2GainsASlashAndFallsBackToTheDefaultHost() {
        assertEquals(FALLBACK, cm.getBaseUrl())
        // Spaces are trimmed and a trailing wp/v2 is cut off, leaving the wp-json root plus a
        // slash. A new instance reads the same value, so the value was stored.
        cm.saveBaseUrl(" https://h.example/wp-json/wp/v2 ")
        assertEquals("https://h.example/wp-json/", ConfigManager(context).getBaseUrl())
        assertEquals("https://h.example/wp-json/", AppConfig.BASE_URL)
        // An http base is refused, and the getter falls back to FALLBACK.
        cm.saveBaseUrl("http://h.example/")
        assertEquals(FALLBACK, cm.getBaseUrl())
    }

    @Test
    fun readMediaAndVideoHostsAreHttpsOnly() {
        val hosts = listOf<Triple<(String?) -> Unit, () -> String, () -> String>>(
            Triple(cm::saveReadBaseUrl, cm::getReadBaseUrl) { AppConfig.READ_BASE_URL },
            Triple(cm::saveMediaHostUrl, cm::getMediaHostUrl) { AppConfig.MEDIA_BASE_URL },
            Triple(cm::saveVideoBaseUrl, cm::getVideoBaseUrl) { AppConfig.VIDEO_BASE_URL },
        )
        for ((save, get, field) in hosts) {
            // Unlike the base URL, these hosts keep their path and only gain a trailing slash.
            save(" https://r.example/v1 ")
            assertEquals("https://r.example/v1/", field())
            assertEquals("https://r.example/v1/", get())
            // An http host clears both the AppConfig field and the stored value to "".
            save("http://r.example/")
            assertEquals("", field())
            assertEquals("", get())
            save("https://r.example/")
            // Saving null clears a previously stored https host.
            save(null)
            assertEquals("", get())
        }
        // values written by an older build are checked again when loaded
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putString("dynamic_read_base_url", "http://r.example/")
            .putString("dynamic_video_base_url", "https://v.example/").commit()
        AppConfig.READ_BASE_URL = "https://stale.example/"
        // The http read host leaves no read host, overwriting the stale field. No base URL was
        // saved, so BASE_URL ends up as FALLBACK.
        cm.applyHosts()
        assertFalse(AppConfig.hasReadHost)
        assertEquals("https://v.example/", AppConfig.VIDEO_BASE_URL)
        assertEquals(FALLBACK, AppConfig.BASE_URL)
    }

    private companion object {
        const val FALLBACK = "https://api.example/"
    }
}
