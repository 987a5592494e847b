/*
 * Checks AppConfig's URL helpers: how link paths are escaped, how one of two play links is chosen,
 * how relative paths map onto the configured hosts, and which fallback links a play link gets. The
 * helpers read global host fields that can be changed. Each test therefore starts from the example
 * hosts plus a fixed STORAGE_PLAY_URL and ends by restoring the defaults. Tests also change
 * VIDEO_BASE_URL and MEDIA_BASE_URL partway through, so the order of their asserts matters.
 */
package com.example.hamdeltv

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class AppConfigTest {
    /**
     * The prefix of the video proxy under the example hosts. Links under it come back with the
     * vault/ segment dropped.
     */
    private val proxy = StubBackend.EXAMPLE_PROXY

    @Before
    fun hosts() {
        StubBackend.useExampleHosts()
        AppConfig.STORAGE_PLAY_URL = "https://files.example"
    }

    /**
     * Host fields set during a test would otherwise still hold their values for any test that runs
     * later in the same process.
     */
    @After
    fun defaults() = StubBackend.restoreDefaultHosts()

    @Test
    fun encodeUrlEscapesOnlyThePathAndOnlyOnce() {
        // Surrounding spaces are trimmed, a space in the path becomes %20, and each non-ASCII
        // letter becomes its UTF-8 bytes in %XX form.
        assertEquals("https://h.example/a%20b/%D9%81%DB%8C%D9%84%D9%85.mp4", AppConfig.encodeUrl(" https://h.example/a b/فیلم.mp4 "))
        // already encoded, an encoded slash and a bare '%'
        assertEquals("https://h.example/a%20b/caf%C3%A9/x%2Fy", AppConfig.encodeUrl("https://h.example/a%20b/café/x%2Fy"))
        // A '%' that is not followed by two hex digits becomes %25, while valid escapes are kept,
        // so nothing is escaped twice.
        assertEquals("https://h.example/50%25zz", AppConfig.encodeUrl("https://h.example/50%zz"))
        // doubled slashes kept, query left as it is
        assertEquals("https://h.example//s//a%20b/?q=a b&t=%2F", AppConfig.encodeUrl("https://h.example//s//a b/?q=a b&t=%2F"))
        assertEquals("https://h.example", AppConfig.encodeUrl("https://h.example"))
        assertEquals("", AppConfig.encodeUrl(null))
    }

    @Test
    fun bestPlayUrlPrefersHlsThenTheOnlineLink() {
        val mp4 = "https://h.example/a.mp4"
        // The first argument wins unless it is blank, or unless the second is an .m3u8 playlist
        // and the first is not. A query after .m3u8 still counts as a playlist.
        assertEquals("https://h.example/b/master.m3u8", AppConfig.resolveBestPlayUrl(mp4, "https://h.example/b/master.m3u8"))
        assertEquals("https://h.example/i.m3u8?t=1", AppConfig.resolveBestPlayUrl("https://h.example/i.m3u8?t=1", "https://h.example/b/master.m3u8"))
        assertEquals(mp4, AppConfig.resolveBestPlayUrl(mp4, "https://h.example/b.mp4"))
        assertEquals("https://h.example/b%20c.mp4", AppConfig.resolveBestPlayUrl(" ", "https://h.example/b c.mp4"))
        assertEquals("", AppConfig.resolveBestPlayUrl(null, null))
    }

    @Test
    fun relativeLinksGoToTheirHosts() {
        // A /vault/ path under the example video host maps onto the proxy, with vault/ removed and
        // the rest escaped.
        assertEquals(proxy + "s/1%201.mp4", AppConfig.resolvePlayUrl("/vault/s/1 1.mp4"))
        AppConfig.VIDEO_BASE_URL = "http://v.example/"
        // An http video base is not used, and an https base without a trailing slash is joined
        // with exactly one slash and keeps vault/.
        assertEquals(proxy + "s/1.mp4", AppConfig.resolvePlayUrl("/vault/s/1.mp4"))
        AppConfig.VIDEO_BASE_URL = "https://v.example"
        assertEquals("https://v.example/vault/s/1.mp4", AppConfig.resolvePlayUrl("/vault/s/1.mp4"))
        assertEquals("https://files.example/m/a%20b.mp4", AppConfig.resolvePlayUrl("m/a b.mp4"))
        assertEquals("http://x.example/a%20b.mp4", AppConfig.resolvePlayUrl("http://x.example/a b.mp4"))

        // Only /media/ paths follow MEDIA_BASE_URL. Other relative paths stay on the API host, and
        // a blank path gives "".
        assertEquals("https://api.example/media/p.jpg", AppConfig.resolveMediaUrl("/media/p.jpg"))
        AppConfig.MEDIA_BASE_URL = "https://m.example/"
        assertEquals("https://m.example/media/p%201.jpg", AppConfig.resolveMediaUrl("/media/p 1.jpg"))
        assertEquals("https://api.example/img/p.jpg", AppConfig.resolveMediaUrl("img/p.jpg"))
        assertEquals("", AppConfig.resolveMediaUrl("  "))
    }

    @Test
    fun alternativesComeInOrderWithoutTheLinkItself() {
        // The storage twin (STORAGE_PLAY_URL plus vault/ and the path) comes first, then
        // master.m3u8 in the same folder.
        assertEquals(
            listOf("https://files.example/vault/show/1/ep.mp4", proxy + "show/1/master.m3u8"),
            AppConfig.playAlternatives(proxy + "show/1/ep.mp4"),
        )
        AppConfig.VIDEO_BASE_URL = "https://v.example/"
        // With an https VIDEO_BASE_URL, the twin moves to that host and is listed after the master
        // playlist.
        assertEquals(
            listOf(proxy + "vault/s/master.m3u8", "https://v.example/vault/s/"),
            AppConfig.playAlternatives(proxy + "vault/s/"),
        )
        assertEquals(listOf("https://v.example/vault/s/master.m3u8"), AppConfig.playAlternatives(proxy + "s/master.m3u8"))
        // A link outside the proxy has no twin: index.m3u8 is offered its sibling master.m3u8, and
        // a master link gets nothing.
        assertEquals(listOf("https://cdn.example/s/master.m3u8"), AppConfig.playAlternatives("https://cdn.example/s/index.m3u8"))
        assertEquals(emptyList<String>(), AppConfig.playAlternatives("https://cdn.example/s/master.m3u8"))
        assertEquals(emptyList<String>(), AppConfig.playAlternatives(" "))
        AppConfig.VIDEO_BASE_URL = proxy // the storage twin is the link itself
        assertEquals(listOf(proxy + "vault/master.m3u8"), AppConfig.playAlternatives(proxy + "vault/a.mp4"))
    }
}
