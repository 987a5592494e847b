/*
 * Checks that the app's JSON models and their derived link, poster and music properties tolerate
 * irregular server data. withServer starts a local HTTPS server that answers fixed bodies by path,
 * writes its address as the app's dynamic base URL and rebuilds the ApiClient service, so the
 * app's own Retrofit and Gson setup parses the replies. The other tests build a Gson from the
 * app's list deserializers, or construct models directly and read their derived properties.
 * @Before switches to the example hosts, and @After restores the default hosts and resets the
 * client, so the base URL written here does not reach later tests.
 */
package com.example.hamdeltv

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.coroutines.runBlocking
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ModelParsingTest {
    /**
     * Relative "/vault/" links are expected to come back as this prefix plus the rest of the path,
     * percent-encoded. For example, "/vault/s/e 1.mp4" becomes proxy + "s/e%201.mp4".
     */
    private val proxy = StubBackend.EXAMPLE_PROXY

    @Before
    fun hosts() = StubBackend.useExampleHosts()

    @After
    fun defaults() {
        // Hosts are restored before the client is reset, so the next client is built against the
        // default hosts.
        StubBackend.restoreDefaultHosts()
        ApiClient.resetClient()
    }

    /** Serves [bodies] by path over HTTPS with the stub server's certificate (trusted by the JVM) and points the app at it. */
    private fun <T> withServer(bodies: Map<String, String>, block: suspend (ApiService) -> T): T {
        StubBackend.pointAppAtServer()
        // The PEM in this property holds the certificate and its private key, which is what
        // HeldCertificate.decode needs to serve TLS.
        val cert = HeldCertificate.decode(System.getProperty("stub.certificatePem"))
        // Port 0 lets the OS pick a free port, which is read back below from server.address. A
        // backlog of 0 uses the system default.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext())
        // One root context answers every path. getValue throws for a path missing from bodies, so
        // an unexpected request fails instead of getting an empty reply.
        server.createContext("/") { ex ->
            val body = bodies.getValue(ex.requestURI.path).toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            // The length is the UTF-8 byte count, not the character count. The two differ for the
            // non-ASCII genre names in the bodies.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val context: Context = RuntimeEnvironment.getApplication()
            // commit() writes synchronously, so the new base URL is stored before the client is
            // rebuilt on the next line.
            context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("dynamic_base_url", "https://127.0.0.1:${server.address.port}/").commit()
            ApiClient.resetClient()
            // block is a suspend function because the service calls suspend, so it runs inside
            // runBlocking.
            return runBlocking { block(ApiClient.getService(context)) }
        } finally {
            // The server stops in finally, even when block throws, and 0 means it does not wait
            // for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun appClientReadsOddShapesLeniently() {
        // Genres mix a bare string, a full object, a number, null, a nested array and an object
        // with null fields. Season 1 lists its episodes under "dl-links", and season 2 has an
        // object where episodes are expected.
        val post = """{"id":7,"content_type":"series","directors":[{"id":9}],
            "genres":["درام",{"id":3,"name":"Action","slug":"action"},5,null,[1],{"id":null,"name":"Drama","slug":null,"count":null}],
            "seasons":[{"season_number":1,"dl-links":[{"id":71,"link":"/vault/s/e 1.mp4"},
              {"id":72,"download_links":[{"link":"https://h.example/e2.mp4"},{"link":"https://h.example/e2/index.m3u8"}]}]},
              {"season_number":2,"episodes":{"detail":"none"}}]}"""
        val (movie, similar, recent) = withServer(
            mapOf(
                "/api/v1/catalog/posts/7/" to post,
                "/api/v1/catalog/posts/7/similar/" to """[{"id":8,"seasons":false,"genres":"x"}]""",
                "/api/v1/catalog/posts/recent/" to """{"detail":"Not found."}""",
            ),
        ) { Triple(it.getPostDetails(7), it.getSimilarPosts(7), it.getRecentPosts()) }

        // Traced: the bare string becomes a genre with id 0, no slug and count 0. The object with
        // id 3 is kept. 5, null and [1] are dropped. The object with null id, slug and count
        // becomes (0, "Drama", null, 0).
        assertEquals(listOf(GenreModel(0, "درام", null, 0), GenreModel(3, "Action", "action", 0), GenreModel(0, "Drama", null, 0)), movie.genres)
        // A director object that has only an id yields that id as text.
        assertEquals("9", movie.acf.safeDirector)
        val seasons = movie.seasons!!
        // The first episode's relative /vault/ link is rewritten to the proxy with its space
        // encoded. The second has no link of its own, and its .m3u8 download link is picked over
        // the .mp4 listed before it.
        assertEquals(listOf(proxy + "s/e%201.mp4", "https://h.example/e2/index.m3u8"), seasons[0].episodes!!.map { it.safeLink })
        // An object given in place of the episode list reads as an empty list.
        assertEquals(emptyList<EpisodeModel>(), seasons[1].episodes)
        assertEquals(listOf(8), similar.map { it.id })
        // A boolean in place of seasons and a string in place of genres both read as empty lists.
        assertEquals(emptyList<SeasonModel>(), similar[0].seasons)
        assertEquals(emptyList<GenreModel>(), similar[0].genres)
        // An error object returned where a list is expected gives an empty list instead of a parse
        // failure.
        assertEquals(emptyList<MovieModel>(), recent)
    }

    @Test
    fun intAndStringListsKeepWhatTheyCan() {
        // The TypeToken types are needed because registerTypeAdapter matches the exact generic
        // type, List<Int> or List<String>.
        val ints = object : TypeToken<List<Int>>() {}.type
        val strings = object : TypeToken<List<String>>() {}.type
        val gson = GsonBuilder().registerTypeAdapter(ints, ApiClient.SafeIntListDeserializer())
            .registerTypeAdapter(strings, ApiClient.SafeStringListDeserializer()).create()
        // "2" is parsed, "x" and null are dropped, and 3.0 becomes 3.
        assertEquals(listOf(1, 2, 3), gson.fromJson<List<Int>>("""[1,"2","x",null,3.0]""", ints))
        // A lone scalar is wrapped as a one-item list.
        assertEquals(listOf(5), gson.fromJson<List<Int>>("\"5\"", ints))
        assertEquals(emptyList<Int>(), gson.fromJson<List<Int>>("""{"a":1}""", ints))
        // Numbers are kept as their text.
        assertEquals(listOf("a", "1"), gson.fromJson<List<String>>("""["a",1]""", strings))
        assertEquals(listOf("solo"), gson.fromJson<List<String>>("\"solo\"", strings))
        // A boolean gives an empty list, whereas a lone string was wrapped.
        assertEquals(emptyList<String>(), gson.fromJson<List<String>>("true", strings))
    }

    /**
     * links is vararg Any, so a test can mix link maps with entries of other shapes.
     */
    private fun movie(online: String?, vararg links: Any) = MovieModel(id = 1, onlineLink = online, downloadLinks = links.toList())
    private fun link(url: String) = mapOf("link" to url)

    @Test
    fun playedLinkFollowsItsPriority() {
        // the details screen plays acf.safeOnlineLink: the post's own link, then an HLS download link, then the first
        assertEquals("https://h.example/p/index.m3u8", movie("https://h.example/p/index.m3u8", link("https://h.example/a.mp4")).acf.safeOnlineLink)
        // The text "null" counts as no online link. Among the download links, the HLS one is
        // picked over the .mp4 listed first.
        assertEquals("https://h.example/b/index.m3u8", movie("null", link("https://h.example/a.mp4"), link("https://h.example/b/index.m3u8")).acf.safeOnlineLink)
        // The non-map entry and the map without a "link" key are skipped. The usable link is
        // trimmed, rewritten from /vault/ to the proxy, and its space is encoded.
        assertEquals(proxy + "a%20b.mp4", movie(null, "junk", mapOf("url" to "x"), link(" /vault/a b.mp4 ")).acf.safeOnlineLink)
        // A blank online link with no download links gives null.
        assertNull(movie(" ").acf.safeOnlineLink)
        // Only the film rows argument is filled in; every other AcfData field is null.
        fun acf(vararg rows: FilmRow) = AcfData(null, null, null, null, null, null, null, null, null, null, null, rows.toList(), null)
        val dl = { url: String -> listOf(DownloadItem(url)) }
        // An HLS online link in a later row wins over the first row's HLS download link.
        assertEquals("https://h.example/o2/index.m3u8",
            acf(FilmRow("https://h.example/o.mp4", dl("https://h.example/d/index.m3u8")), FilmRow("https://h.example/o2/index.m3u8", null)).safeOnlineLink)
        // With only one row, its HLS download link beats the row's own .mp4 online link.
        assertEquals("https://h.example/d/index.m3u8", acf(FilmRow("https://h.example/o.mp4", dl("https://h.example/d/index.m3u8"))).safeOnlineLink)
        // With no HLS link anywhere, the first non-blank online link (row 2) beats row 1's .mp4
        // download link.
        assertEquals("https://h.example/o.mp4", acf(FilmRow(" ", dl("https://h.example/d.mp4")), FilmRow("https://h.example/o.mp4", null)).safeOnlineLink)
        // download link: master playlist, then any playlist, then the first
        assertEquals("https://h.example/s/Master.m3u8",
            movie(null, link("https://h.example/x.mp4"), link(" https://h.example/s/index.m3u8 "), link("https://h.example/s/Master.m3u8")).rawPlayUrl)
        // an episode's own link beats its online link
        assertEquals(proxy + "e.mp4", EpisodeModel(link = "/vault/e.mp4", onlineLink = "https://h.example/o.mp4").safeLink)
        // A blank episode link falls back to its onlineLink.
        assertEquals("https://h.example/o.mp4", EpisodeModel(link = " ", onlineLink = "https://h.example/o.mp4").safeLink)
        // With no link at all the result is "", not null.
        assertEquals("", EpisodeModel().safeLink)
    }

    @Test
    fun postersAndMusicTracks() {
        // A blank poster falls back to the backdrop, with its space encoded.
        assertEquals("https://h.example/b%20d.jpg", MovieModel(1, poster = " ", backdrop = "https://h.example/b d.jpg").safePoster)
        assertEquals("", MovieModel(1).safePoster)
        // Track 1 has a blank music-name, so its title is used. Its blank online link becomes
        // null, it takes the post's poster, and its quality with a blank link is dropped. Track 2
        // has no name or title and is dropped. Track 3's relative poster is joined to the API
        // host.
        val music = MovieModel(
            1, contentType = "music", poster = "https://h.example/p.jpg",
            downloadLinks = listOf(
                mapOf("music-name" to " ", "title" to "T1", "online_link" to " ",
                    "qualities" to listOf(mapOf("dl-music-link" to " "), mapOf("quality-music" to "128", "dl-music-link" to "https://h.example/t1.mp3"))),
                mapOf("qualities" to listOf(link("https://h.example/x.mp3"))),
                mapOf("music-name" to "T2", "online_link" to "https://h.example/t2/index.m3u8", "poster" to "/media/t 2.jpg"),
            ),
        ).acf
        assertEquals(
            listOf(
                MusicRow("T1", null, "https://h.example/p.jpg", listOf(MusicDlItem(null, "128", "https://h.example/t1.mp3"))),
                MusicRow("T2", "https://h.example/t2/index.m3u8", "https://api.example/media/t%202.jpg", null),
            ),
            music.musicData,
        )
        // with no usable track entries, the first season's episodes are the tracks
        val fromSeason = MovieModel(1, contentType = "music", downloadLinks = listOf(link("x")),
            seasons = listOf(SeasonModel(episodes = listOf(EpisodeModel(title = "E1", onlineLink = "https://h.example/e1.mp3"))))).acf
        assertEquals(listOf(MusicRow("E1", "https://h.example/e1.mp3", null, null)), fromSeason.musicData)
        // Content that is not music has no musicData, even with a music-name entry.
        assertNull(movie("https://h.example/a.mp4", mapOf("music-name" to "T")).acf.musicData)
    }
}
