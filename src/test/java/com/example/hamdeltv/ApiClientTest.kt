package com.example.hamdeltv

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = StubBackend.pointAppAtServer()
    private val session = SessionManager(context)

    /** Signs in as the app does, then leaves an access token the server doesn't know beside [refresh]. */
    private fun staleSession(refresh: String?) {
        val login = runBlocking { ApiClient.getService(context).loginUser(LoginRequest("demo", "demo1234", "api-test", "TV")) }
        session.saveUserSession("unknown-access", "demo", login.userEmail ?: "", refresh ?: login.refresh)
    }

    @Test
    fun unknownAccessTokenIsRefreshedAndTheCallRetried() {
        staleSession(null)
        val oldRefresh = session.getRefreshToken()
        val favourites = runBlocking { ApiClient.getService(context).getUserFavorites("Bearer unknown-access") }
        assertTrue(favourites.isEmpty())
        assertNotEquals("unknown-access", session.getToken())
        assertNotEquals(oldRefresh, session.getRefreshToken())
        assertEquals(session.getToken(), ApiClient.userToken)
        assertTrue(server.requests().any { it.contains("token/refresh") })
    }

    @Test
    fun refusedRefreshClearsTheSession() {
        staleSession("refresh-the-server-never-gave")
        val error = runCatching { runBlocking { ApiClient.getService(context).getUserFavorites("Bearer unknown-access") } }
        assertEquals(401, (error.exceptionOrNull() as HttpException).code())
        assertFalse(session.isLoggedIn())
        assertEquals(null, session.getRefreshToken())
    }

    @Test
    fun readServiceFallsBackToTheMainHostWhenTheReadHostFails() {
        ConfigManager(context).saveReadBaseUrl(server.readBaseUrl())
        ApiClient.resetReadService()
        server.setReadHostFailing(true)
        try {
            val genres = runBlocking { ApiClient.getReadService(context).getAllGenres() }
            assertTrue(genres.size > 1)
            val genreCalls = server.requests().filter { it.contains("catalog/genres") }
            assertTrue(genreCalls.first().contains("[read]") && !genreCalls.last().contains("[read]"))
        } finally {
            server.setReadHostFailing(false)
        }
    }
}
